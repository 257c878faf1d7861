/*
 * Runs the game's screen flow on a 128 by 160 display. Each frame, renderFrame advances the
 * running transition, draws the current screen id, draws its menu items, reads input through
 * handleMenuInput and draws the bar wipe on top. A screen change goes through requestScreen, which
 * stores the destination in pendingScreen and starts a slide or bar animation, or switches at once
 * from some screens. When the outgoing animation's timer runs out, updateTransition calls
 * switchScreen and starts the incoming one. switchScreen picks the menu list, prepares per-screen
 * state and may set pendingAction so heavy loading runs later. Options, key bindings and
 * championship points live in MenuItem.settings and are saved as 24-bit values.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class RaceGame extends DataReader {
	public static Graphics screen;
	public static int keys; // raw key flags
	/**
	 * Written only while the race screen (70) is current and inputLocked is false, so it keeps its
	 * last value while input is locked.
	 */
	public static int inputFlags; // steering flags translated from the keys
	public static int tickCount;

	public static FontSet titleImage;
	public static FontSet logoImage;
	public static FontSet backImage;
	public static FontSet borderImage;
	public static FontSet backdropImage;
	public static FontSet leftArrow;
	public static FontSet rightArrow;
	public static FontSet barSprite;

	public static FontSet pilotsSheet;
	/**
	 * Derived in loadMenuAssets as one tenth of the pilot sheet width and one quarter of its
	 * height.
	 */
	public static int pilotFrameWidth;
	public static int pilotFrameHeight;
	public static FontSet menuSprite;
	public static FontSet selectSprite;
	public static FontSet pilotPortrait;
	/**
	 * Each width table has one entry per character of the charset string it is paired with in
	 * initMenus: 10 here, 11 for the HUD digits and colon, and 43 for the menu alphabet, digits,
	 * slash and dot.
	 */
	private static final byte[] smallFontWidths = { 9, 4, 9, 9, 11, 9, 10, 10, 10, 9 };
	private static final byte[] hudFontWidths = { 7, 2, 7, 6, 7, 6, 7, 6, 7, 7, 4 };
	private static final byte[] menuFontWidths = { 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 5, 6, 6,
			6, 6, 5, 6, 6, 5, 7, 6, 6, 5, 6, 3, 6, 6, 5, 6, 6, 6, 6, 5, 5, 4 };
	public static TextRenderer textFont;
	public static TextRenderer menuFont;
	public static TextRenderer hudFont;
	public static TextRenderer smallFont;
	public static int frameTick = 0;
	public static String statusText = "";
	public static int animTick = 0;
	public static int screenId = -1; // current screen id
	public static int previousScreen = -1; // screen shown before the current one
	public static int pendingScreen = -1; // destination of the running transition
	/** Menu item whose confirmation popup is open, or null */
	public static MenuItem activeItem = null;
	/**
	 * Counts from 0 up to 5; each recorded key goes into settings slot 11 + recordedCount, and
	 * renderFrame leaves the setup screen when it reaches 5.
	 */
	public static int recordedCount; // number of keys recorded on the key setup screen
	public static int selectedIndex = 0; // selected menu item
	/**
	 * Set to twice a team count in several places, so itemCount / 2 is the number of teams and the
	 * ranking code relies on it being even.
	 */
	public static int itemCount; // number of pilots taking part
	public static int savedValue;
	/**
	 * Set to 0 by screen 8, 1 by screen 6 and 2 by screen 2; it chooses whether race results score
	 * championship points and which screen follows a race.
	 */
	public static int gameMode;
	public static boolean inputLocked;
	public static MenuItem[] menuItems; // active menu item list
	/**
	 * Indexed by screen id; switchScreen reads it only for ids below 23.
	 */
	public static MenuItem[][] menuSets;

	/**
	 * Horizontal offsets between -128 and 128 for up to 16 menu items or title bands; getItemLevel
	 * returns them only while a transition runs.
	 */
	private static int[] itemLevels = new int[16]; // per-item slide offsets
	private static final int LEVEL_MAX = 128;

	/**
	 * Column x positions step by 20 from 0, and a value goes up to BAR_MAX, so a fully closed bar
	 * drawn 22 pixels wide covers the gap to the next column.
	 */
	private static int[] barHeights = new int[8]; // widths of the wipe bars
	private static final int BAR_MAX = 20;
	private static final int COLUMN_COUNT = 8;
	private static final int TR_NONE = 0;
	private static final int TR_LV_INC = 1;   // items slide in
	private static final int TR_LV_DEC = 2;   // items slide out
	private static final int TR_BARS_INC = 3; // bars close
	private static final int TR_BARS_DEC = 4; // bars open
	private static int transitionState;
	/**
	 * Number of items or columns currently animating; the slide modes move it one step per 100
	 * units of dt, the bar modes one step per call.
	 */
	private static int transitionIndex;
	private static int transitionCount;
	/**
	 * Accumulates dt and is reset to 0 each time it passes 100, which paces the staggered start of
	 * the item slides.
	 */
	private static int transitionTick;
	/**
	 * Starts at 1000 and is lowered by dt each update; the transition ends once it drops below
	 * zero.
	 */
	private static int transitionTimer;

	public static int pendingState = -1;

	/** Set when the stored settings could not be loaded and defaults were applied. */
	private static boolean defaultsApplied = false;

	public static int scrollOffset; // vertical scroll/offset pixels

	/**
	 * Championship points by finishing place: index 0 is first place, and any place past the table
	 * end is clamped to the last entry, 0.
	 */
	public static final byte[] scoreWeights = { 10, 8, 6, 5, 4, 3, 2, 1, 0 };
	public static int teamRank; // championship position of the player's team
	public static int pilotRank; // championship position of the player's pilot

	/**
	 * Set by prepareResults from the pilot sheet height: rowHeight is one quarter of it,
	 * rowSpacing one third, and visibleRows is how many rows fit in 160 pixels plus two partly
	 * shown ones.
	 */
	private static int rowHeight;
	private static int rowSpacing;
	private static int visibleRows;
	public static int splashTimer; // splash screen countdown

	/**
	 * Indexed by settings slot 4 when a non-solo race is set up, giving 2, 3, 5 or 7 laps.
	 */
	public static final int[] lapCounts = { 2, 3, 5, 7 };
	// team and pilot orders of the current field
	private static int[] pickOrder = new int[RaceEngine.teamStats.length];
	private static int[] pickSlots = new int[RaceEngine.teamStats.length * 2];
	// Rankings / sorting
	private static int[] sortedOrder = new int[RaceEngine.teamStats.length];
	private static int[] sortedSlots = new int[RaceEngine.teamStats.length * 2];

	/**
	 * 0 means nothing queued; 1 builds the menus, 2 loads the race and 5 loads the track chosen in
	 * settings slot 6, all run once by handlePendingAction.
	 */
	public static int pendingAction = 0;

	public static int cursor; // current help page
	/**
	 * Raised by a key on the help screen and reset on entering it; reaching 5 sets
	 * RaceEngine.cheatsEnabled.
	 */
	public static int cheatCounter; // used for cheat check
	/**
	 * Indexed by bit position, so keyName maps a key bit to the entry at that index; bit 0 is LEFT
	 * and bit 4 is FIRE.
	 */
	public static final String[] keyNames = { "LEFT", "RIGHT", "UP",
            "DOWN", "FIRE", "A", "B", "C", "D", "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "S", "P", "MENU 1", "MENU 2", "MENU 3"
            };

	/**
	 * rng is the seeded generator behind nextRandom and the race setup; rngAux is never reseeded
	 * and is read only by randomRange; randomCalls counts nextRandom calls since the last
	 * seedRandom.
	 */
	private static Random rng = new Random();
	private static Random rngAux = new Random();
	private static int randomCalls;

	public static int[] trackLaps = new int[3];
	public static int[] trackTimes = new int[3];
	public static int[] trackPoints = new int[3];

	/**
	 * Both tables are filled by loadSoundTables; atan2Index reads arcCosTable, so that load has to
	 * happen first.
	 */
	public static short[] soundSamples;
	public static short[] arcCosTable;

	/**
	 * Called at the start of every switchScreen, so any running animation stops and all item
	 * offsets go back to 0 before the new screen is prepared.
	 */
	public static final void resetTransition() {
		int slot = 0;
		while (slot < itemLevels.length) {
			itemLevels[slot] = 0;
			slot++;
		}

		transitionState = TR_NONE;
		transitionTimer = TR_NONE;
	}

	/**
	 * Bars start with width 0 and grow to cover the screen; when this ends, updateTransition
	 * switches screens and calls startBarsShown to uncover the new one.
	 */
	public static final void startBarsHidden() {
		transitionState = TR_BARS_INC;
		transitionTimer = 1000;
		transitionIndex = TR_NONE;
		transitionTick = TR_NONE;

		int col = TR_NONE;
		while (col < COLUMN_COUNT) {
			barHeights[col] = TR_NONE;
			col++;
		}
	}

	/**
	 * Bars start fully closed at BAR_MAX and are halved each update until the new screen shows
	 * through.
	 */
	public static final void startBarsShown() {
		transitionState = TR_BARS_DEC;
		transitionTimer = 1000;
		transitionIndex = TR_NONE;
		transitionTick = TR_NONE;

		int col = TR_NONE;
		while (col < COLUMN_COUNT) {
			barHeights[col] = BAR_MAX;
			col++;
		}
	}

	/**
	 * Every offset starts at -128, fully off to the left, and each halves toward 0; with no menu
	 * list the count falls back to 6, the number of bands drawTitle slides.
	 */
	public static final void startLevelRise() {
		transitionState = TR_LV_INC;
		transitionTimer = 1000;
		transitionIndex = TR_NONE;
		transitionTick = TR_NONE;
		transitionCount = menuItems == null ? 6 : menuItems.length;
		int slot = TR_NONE;
		while (slot < itemLevels.length) {
			itemLevels[slot] = -LEVEL_MAX;
			slot += 1;
		}
	}

	/**
	 * Items leave from the last one upward: transitionIndex starts at the final item and falls
	 * toward 0 while offsets grow toward +128.
	 */
	public static final void startLevelFall() {
		transitionState = TR_LV_DEC;
		transitionTimer = 1000;
		transitionCount = menuItems == null ? 6 : menuItems.length;
		transitionIndex = transitionCount - 1;
		transitionTick = TR_NONE;
		int slot = TR_NONE;
		while (slot < itemLevels.length) {
			itemLevels[slot] = 0;
			slot += 1;
		}
	}

	/**
	 * Draws only during the two bar modes; each column is a full-height black rectangle at x = 20
	 * * column, two pixels wider than its current bar value.
	 */
	public static final void drawBars() {
		switch (transitionState) {
		case TR_BARS_INC:
		case TR_BARS_DEC:
			screen.setColor(0);
			int col = TR_NONE;
			int x = 0;

			while (col < COLUMN_COUNT) {
				int height = barHeights[col];
				if (height > 0) {
					screen.fillRect(x, 0, height + 2, 160);
				}
				col++;
				x += 20;
			}
			break;
		}
	}

	/**
	 * Returns true while a transition is still running and false when none runs or it has just
	 * ended. Slide-in halves offsets, so -128 goes -64, -32 ... 0; slide-out adds half the
	 * remaining gap to 128, so 0 goes 64, 96, 112 ... and stops at 127 because (128 - 127) / 2 is
	 * 0. Closing bars go 0, 10, 15, 17, 18, 19 and stay at 19; opening bars go 20, 10, 5, 2, 1, 0.
	 */
	public static final boolean updateTransition(int dt) {
		if (transitionState == TR_NONE) {
			return false;
		}

		transitionTick += dt;

		switch (transitionState) {
		case TR_LV_INC:
			if (transitionTick > 100) {
				transitionTick = 0;
				transitionIndex = Math.min(transitionCount - 1,
						transitionIndex + 1);
			}

			// Only items up to transitionIndex move, so each later item starts its slide about 100
			// units of dt after the one before it.
			for (int idx = TR_NONE; idx <= transitionIndex; idx++) {
				itemLevels[idx] /= 2;
			}
			break;
		case TR_LV_DEC:
			if (transitionTick > 100) {
				transitionTick = 0;
				transitionIndex = Math.max(0, transitionIndex - 1);
			}

			for (int idx = transitionCount - 1; idx >= transitionIndex; idx--) {
				itemLevels[idx] += (LEVEL_MAX - itemLevels[idx]) / 2;
			}
			break;

		case TR_BARS_INC:
			transitionIndex = Math.min(COLUMN_COUNT, transitionIndex + 1);
			for (int idx = TR_NONE; idx < transitionIndex; idx++) {
				barHeights[idx] += (BAR_MAX - barHeights[idx]) / 2;
			}
			break;

		case TR_BARS_DEC:
			transitionIndex = Math.min(COLUMN_COUNT, transitionIndex + 1);
			for (int idx = TR_NONE; idx < transitionIndex; idx++) {
				barHeights[idx] = barHeights[idx] / 2;
			}
			break;
		}

		transitionTimer -= dt;
		if (transitionTimer < 0) {
			transitionTimer = TR_NONE;
			// switchScreen must run before the next animation starts, because its resetTransition
			// would cancel that animation and startLevelRise reads the new screen's menu length.
			if (transitionState == TR_LV_DEC) {
				transitionState = TR_NONE;
				switchScreen(pendingScreen);
				startLevelRise();
				return false;
			}

			if (transitionState == TR_BARS_INC) {
				transitionState = TR_NONE;
				switchScreen(pendingScreen);
				startBarsShown();
				return false;
			}

			// Slide-in and bar-opening animations just end here without changing screen.
			transitionState = TR_NONE;
			return false;
		}

		return true;
	}

	/**
	 * Returns 0 outside transitions so that still screens are drawn unshifted; the index must be
	 * below 16.
	 */
	public static final int getItemLevel(int index) {
		return transitionState == TR_NONE ? 0 : itemLevels[index];
	}

	public static final boolean isTransitioning() {
		return transitionState != TR_NONE;
	}

	public static final void idle() {
	}

	/**
	 * Two independent guards: the menu archive sprites load only while menuSprite is null, and the
	 * backgrounds and pilot sheet load only while pilotsSheet is null, so repeated calls cost
	 * nothing once both are loaded. The load mode passed to FontSet is 0 when seasonState is 0 and
	 * 2 otherwise.
	 */
	public static final void loadMenuAssets() {
		FontSet.setLoadMode(RaceEngine.seasonState == 0 ? 0 : 2);
		idle();
		if (menuSprite == null) {
			FontSet.resetProgress(0);
			// Every read from the archive sits between openArchive and closeResource.
			DataReader.openArchive("/menu");
			borderImage = FontSet.loadPacked(0, 0);
			leftArrow = FontSet.loadFrames(1, 2, 1, 0);
			rightArrow = FontSet.loadFrames(2, 2, 1, 0);
			barSprite = FontSet.loadFrames(3, 2, 1, 0);
			menuSprite = FontSet.loadFrames(4, 1, 2, 0);
			selectSprite = FontSet.loadPacked(5, 0);
			DataReader.closeResource();
		}

		if (pilotsSheet != null) {
			return;
		}

		FontSet.resetProgress(0);
		backImage = FontSet.load("/back1.png");
		backdropImage = FontSet.load("/back2.png");
		pilotsSheet = FontSet.load("/pilots.png");
		// character icon width/height derived from the sheet size
		pilotFrameWidth = pilotsSheet.getWidth() / 10;
		pilotFrameHeight = pilotsSheet.getHeight() / 4;
		FontSet.finishLoading();
	}

	/**
	 * Writes the default key masks into settings slots 11 to 15, the same slots the key setup
	 * screen fills and inputToFlags reads.
	 */
	public static final void applyDefaults() {
		MenuItem.settings[11] = 20;
		MenuItem.settings[15] = 8;
		MenuItem.settings[12] = 1;
		MenuItem.settings[13] = 2;
		MenuItem.settings[14] = 262144;
	}

	/**
	 * Defaults are applied only when no stored record can be read; a record that is too short
	 * still counts as loaded, and its missing values read as 0.
	 */
	public static final void loadSettings() {
		if (!readScores("fastest1_119", MenuItem.settings)) {
			defaultsApplied = true;
			applyDefaults();
		}
	}

	public static final void saveSettings() {
        writeScores("fastest1_119", MenuItem.settings);
    }

	/**
	 * Sound tables come first because atan2Index needs arcCosTable; with screenId still -1,
	 * requestScreen switches straight to the splash screen 80 without animation.
	 */
	public static final void initGame() {
		loadSoundTables();
		loadSettings();
		requestScreen(80);
	}

	/**
	 * Also resets the clip to the whole 128 by 160 screen, so later drawing is not limited by an
	 * earlier clip.
	 */
	public static final void clearScreen() {
		screen.setColor(0);
		screen.setClip(0, 0, 128, 160);
		screen.fillRect(0, 0, 128, 160);
	}

	/**
	 * Carried out when the championship results are shown.
	 */
	public static final void prepareRankScreen() {
		// Setting slot 9 to 100 marks the championship as finished: isLevelUnlocked then opens
		// levels 4 and 5 and closes levels 2 and 3.
		loadMenuAssets();
		menuItems = null;
		pilotRank = findPilotRank();
		teamRank = findTeamRank();
		MenuItem.settings[9] = 100;
	}

	public static final void drawRankScreen() {
		int xOffset;
		clearScreen();
		if (backImage != null) {
			backImage.draw(screen);
		}
		xOffset = getItemLevel(0);

		menuFont.drawText(screen, MenuItem.labelTable[18], xOffset + 64, 16, 1);
		drawPilotIcon(RaceEngine.player.pilot, xOffset + 51, 32, false);
		// The ordinal label is chosen from the last digit of the 1-based place, e.g. pilotRank 2
		// gives 3 and labelTable[21], and pilotRank 5 gives 6 and the default labelTable[22].
		switch ((pilotRank + 1) % 10) {
		case 1:
			menuFont.setText(MenuItem.labelTable[19]);
			break;
		case 2:
			menuFont.setText(MenuItem.labelTable[20]);
			break;
		case 3:
			menuFont.setText(MenuItem.labelTable[21]);
			break;
		default:
			menuFont.setText(MenuItem.labelTable[22]);
			break;
		}
		// The place number is drawn in the small font, and the label set above follows it after
		// the number's measured width plus a 3 pixel gap.
		int x = xOffset + 38;
		smallFont.setText("").append(pilotRank + 1);
		smallFont.drawBuffer(screen, x, 88, 32);
		x = x + (smallFont.measureWidth() + 3);
		menuFont.drawBuffer(screen, x, 88, 32);
		// The team line indexes teamNames by pilot / 2, because pilots 2t and 2t + 1 both belong
		// to team t.
		menuFont.setText(MenuItem.labelTable[23]).append(" ").append(
				RaceEngine.teamNames[RaceEngine.player.pilot / 2]);
		menuFont.drawBuffer(screen, (64), 115, 3);
		menuFont.setText("").append(teamRank + 1);
		switch ((teamRank + 1) % 10) {
		case 1:
			menuFont.append(MenuItem.labelTable[19]);
			break;
		case 2:
			menuFont.append(MenuItem.labelTable[20]);
			break;
		case 3:
			menuFont.append(MenuItem.labelTable[21]);
			break;
		default:
			menuFont.append(MenuItem.labelTable[22]);
			break;
		}
		menuFont.drawBuffer(screen, 64, 128, 3);
		drawTiledBorders();
		// Any key leaves for the main menu; both key variables are cleared so the same press is
		// not seen again by the next screen.
		if (keys != 0) {
			requestScreen(0);
			heldKeys = 0;
			keys = 0;
		}
	}

	/**
	 * Results start 160 pixels down, below the screen, and scroll up.
	 */
	public static final void prepareResults() {
		loadMenuAssets();
		menuItems = null;

		scrollOffset = 160;
		// Championship points are added only for a normal race (raceType 0) in championship mode.
		// The racers array order counts as finishing order here, e.g. the racer at index 2 gets
		// scoreWeights[2] = 6 points. Slot 9 then moves on to the next stage and slot 55 adds the
		// player's time.
		if (gameMode == 1 && RaceEngine.raceType == 0) {
			for (int idx = 0; idx < RaceEngine.racerCount; idx++) {
				Racer s = RaceEngine.racers[idx];
				MenuItem.settings[(20 + s.pilot)] += scoreWeights[Math
						.min(idx, scoreWeights.length - 1)];
			}

			MenuItem.settings[9]++;
			MenuItem.settings[55] += RaceEngine.player.time;
		}

		// rowSpacing is larger than rowHeight, so the blue highlight under the player's row leaves
		// a gap before the next row.
		rowHeight = pilotsSheet.getHeight() / 4;
		rowSpacing = pilotsSheet.getHeight() / 3;

		visibleRows = 160 / rowSpacing + 2;
		for (int idx = 0; idx < RaceEngine.racerCount; idx++) {
			Racer racer = RaceEngine.racers[idx];
			// Retired racers get time 0; other racers still at 0 get an estimate 500 units per
			// array index behind the player plus up to 499 random units, e.g. index 3 with a
			// player time of 60000 gets 61500 to 61999.
			if (racer.retired) {
				racer.time = 0;
				continue;
			}

			if (racer.time == 0) {
				// estimated time for racers that did not finish
				racer.time = RaceEngine.player.time + 500 * idx
						+ nextRandomBelow(500);
			}
		}
	}

	/**
	 * With leftOfX true the icon ends at x instead of starting there, which lets callers
	 * right-align it.
	 */
	public static final void drawPilotIcon(int icon, int x, int y,
			boolean leftOfX) {
		pilotsSheet.drawCell(screen, icon, 5, 4, x - (leftOfX ? pilotFrameWidth : 0), y);
	}

	public static final void drawResults() {
		// The first row is the one scrolled off the top by the most whole spacings, e.g.
		// scrollOffset -50 with spacing 20 gives startIndex 2 and a rowY of -10, so that row is
		// partly cut off. The local visibleRows limits the field value to the racers that remain.
		int startIndex = Math.max(0, -scrollOffset / rowSpacing);
		int rowY = scrollOffset + startIndex * rowSpacing;
		int visibleRows = Math.min(RaceEngine.racerCount - startIndex, RaceGame.visibleRows);
		int iconX = 23;
		clearScreen();
		if (backImage != null) {
			backImage.draw(screen);
		}

		for (int idx = startIndex; idx < startIndex + visibleRows; idx++, rowY += rowSpacing) {
			Racer s = null;

			// the last racer is kept when no racer holds this position
			for (int j1 = 0; j1 < RaceEngine.racerCount; j1++) {
				s = RaceEngine.racers[j1];
				if (s.position == idx) {
					break;
				}
			}
			if (s != null) {
				if (s == RaceEngine.player) {
					screen.setColor(64, 64, 255);
					screen.fillRect(0, rowY, 128, rowHeight);
				}
				drawPilotIcon(s.pilot, iconX, rowY, false);

				smallFont.setText("").append(idx + 1);
				smallFont.drawBuffer(screen, 2, rowY, 0);

				String pilotName = RaceEngine.pilotNames[s.pilot / 2][s.pilot & 1];
				String teamName = RaceEngine.teamNames[s.pilot / 2];
				menuFont.setText(pilotName).append("|BEST:");
				RaceEngine.appendTime(menuFont, null, s.time);

				if (gameMode == 1) {
					byte weight = scoreWeights[Math.min(idx,
							scoreWeights.length - 1)];
					menuFont.append("|").append(weight).append(' ')
							.append(MenuItem.labelTable[10]);
				}
				menuFont.append("|").append(teamName);

				menuFont.drawBuffer(screen, iconX + 32, rowY, 0);
			}
		}

		drawTiledBorders();
		// One key scrolls back down, capped at the start position of 160; a second key scrolls up
		// fast at frameDelta / 2, and with neither the list creeps up at frameDelta / 32, e.g. 32
		// or 2 pixels for a frameDelta of 64.
		if ((keys & 0x4) != 0) {
			scrollOffset = Math.min(160, scrollOffset + (frameDelta >> 1));
		} else {
			scrollOffset -= ((keys & 0x10) != 0) ? (frameDelta >> 1)
					: (frameDelta >> 5);
		}

		// Leaves once no row is left, even when the list has scrolled past its end, or a soft key
		// is pressed, but not during the opening transition.
		if (!isTransitioning() && (visibleRows <= 0 || (keys & 0x600000) != 0)) {
			heldKeys = 0;
			keys = 0;
			// Screen 59 is resolved by switchScreen through nextScreenAfterRace.
			requestScreen(59);
		}
	}

	public static final void loadLogo() {
		logoImage = FontSet.load("/logo.png");
		// The logo stays for 1500 units of frameDelta before updateSplash moves on.
		splashTimer = 1500;
		pendingAction = 0;
	}

	/**
	 * When the countdown drops below zero, the logo image is released and the title screen 81 is
	 * requested; from the splash screen that switch happens at once.
	 */
	public static final void updateSplash() {
		clearScreen();
		if (logoImage == null) {
			return;
		} else {
			logoImage.draw(screen);
			splashTimer -= frameDelta;
			if (splashTimer < 0) {
				logoImage.release();
				logoImage = null;
				requestScreen(81);
			}
			return;
		}
	}

	public static final void loadTitle() {
		// The title stays for 2000 milliseconds counted from before its image loaded, so load time
		// is subtracted, e.g. a 600 ms load leaves 1400; at least 1 is kept so drawTitle still
		// counts down.
		int startTime = (int) System.currentTimeMillis();
		titleImage = FontSet.load("/title.png");
		splashTimer = Math.max(1, 2000 - (int) System.currentTimeMillis() + startTime);
		menuItems = null;
		startLevelRise();
	}

	/**
	 * The menu is built in the background: when the countdown hits 0, pendingAction 1 asks for
	 * initMenus, and once that has loaded pilotsSheet and no animation runs, the title hands over
	 * to the main menu.
	 */
	public static final void drawTitle() {
		if (pilotsSheet != null && transitionState == TR_NONE) {
			requestScreen(0);
			return;
		}

		if (titleImage == null) {
			return;
		}

		int imageHeight = titleImage.getHeight();
		int bandHeight = imageHeight / 6;

		if (transitionState != TR_NONE) {
			// The image is centred vertically and split into six bands, each shifted by its own
			// slide offset, so the bands arrive one after another.
			int y1 = (160 - imageHeight) / 2;

			// the title slides in as six horizontal bands
			for (int row = 0; row < 6; row++, y1 += bandHeight) {
				int x1 = getItemLevel(row);
				titleImage.drawRegion(screen, x1, y1, 0, bandHeight * row, 128, bandHeight);
			}
		} else {
			screen.setClip(0, 0, 128, 160);
			titleImage.draw(screen);
		}

		if (splashTimer > 0) {
			splashTimer -= frameDelta;
			if (splashTimer <= 0) {
				splashTimer = 0;
				pendingAction = 1;
			}
		}
	}

	/**
	 * Settings slot 0 controls music: any nonzero value enables playback, 1 starts track 0 looping
	 * if nothing is playing, and -1 stops playback only when track 0 is the one playing.
	 */
	public static final void syncSound() {
		MusicPlayer.setEnabled(MenuItem.settings[0] != 0);
		if (MenuItem.settings[0] == 1) {
			if (!MusicPlayer.isPlaying()) {
				MusicPlayer.play(0, true);
			}
		} else if (MenuItem.settings[0] == -1) {
			if (MusicPlayer.getPlayingIndex() == 0) {
				MusicPlayer.stopAll();
			}
		}
	}

    /**
     * Needs titleImage to be loaded, since it is released first. Each font is built with its width
     * table and charset and then given its glyph image; textFont is the same renderer as menuFont.
     * loadMenuAssets fills pilotsSheet, which drawTitle waits for, and syncSound runs last so
     * music starts once settings and players are ready.
     */
    public static final void initMenus() {
        FontSet.resetProgress(0);
        FontSet.setProgressSteps(35);
        FontSet.startLoading();
        titleImage.release();
        titleImage = null;

        MusicPlayer.loadPlayers(1, 5);
        menuFont =  new TextRenderer(menuFontWidths, "ABC\u00c7DEFGHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789/.", -1);
        textFont = menuFont;
        FontSet hud1 = FontSet.load("/hud1.png");
        hudFont =  new TextRenderer(hudFontWidths, "0123456789:", -1);
        FontSet menu2 = FontSet.load("/menu2.png");
        menuFont.setImage(menu2);
        hudFont.setImage(hud1);
        smallFont = new TextRenderer(smallFontWidths, "0123456789", -1);
        FontSet hud2 = FontSet.load("/hud2.png");
        smallFont.setImage(hud2);

        MenuItem.loadText("/text");
        menuSets = MenuItem.loadMenus("/menus", defaultsApplied);
        loadMenuAssets();
        FontSet.endLoading();
        syncSound();
    }

	public static final void noop() {
	}

	/** Sum of the championship points of both pilots of a team. */
	public static final int getTeamScore(int team) {
		int slot = team * 2;
		return MenuItem.settings[20 + slot] + MenuItem.settings[20 + slot + 1];
	}

	/**
	 * Lists both pilots of each team in pickOrder order (e.g. pickOrder {3, 0} gives 6, 7, 0, 1),
	 * sorts them by points in slots 20 + pilot with a descending exchange sort, then searches for
	 * the player's pilot in slot 51. Returns its 0-based place, or -1 if it is not in the first
	 * itemCount entries. The sorted list stays in sortedSlots for drawSortedRows.
	 */
	public static final int findPilotRank() {
		for (int idx = 0; idx < itemCount; idx++) {
			int base = pickOrder[idx / 2] * 2;
			sortedSlots[idx] = base + (idx & 1);
		}

		for (int idx = 0; idx < itemCount - 1; idx++) {
			for (int other = idx + 1; other < itemCount; other++) {
				int a1 = sortedSlots[idx];
				int a2 = sortedSlots[other];
				if (MenuItem.settings[(20 + a1)] < MenuItem.settings[(20 + a2)]) {
					sortedSlots[idx] = a2;
					sortedSlots[other] = a1;
				}
			}
		}

		int pos = itemCount;
		for (;;) {
			pos--;
			if (pos < 0)
				return -1;
			if (sortedSlots[pos] == MenuItem.settings[51])
				return pos;
		}
	}

	/**
	 * The player's team is taken to be pickOrder[0], where pickOpponents and switchScreen put it.
	 * All of pickOrder is copied, but only the first itemCount / 2 teams are sorted by
	 * getTeamScore and searched. Returns the 0-based place or -1.
	 */
	public static final int findTeamRank() {
		for (int idx = 0; idx < pickOrder.length; idx++) {
			sortedOrder[idx] = pickOrder[idx];
		}

		for (int idx = 0; idx < itemCount / 2 - 1; idx++) {
			for (int other = idx + 1; other < itemCount / 2; other++) {
				int a1 = sortedOrder[idx];
				int a2 = sortedOrder[other];
				if (getTeamScore(a1) < getTeamScore(a2)) {
					sortedOrder[idx] = a2;
					sortedOrder[other] = a1;
				}
			}
		}

		int pos = itemCount / 2;
		for (;;) {
			pos--;
			if (pos < 0)
				return -1;
			if (sortedOrder[pos] == pickOrder[0])
				return pos;
		}
	}

	/**
	 * Tiles the border image across the top edge and along the bottom edge, stepping by the image
	 * width until x reaches 128.
	 */
	public static final void drawTiledBorders() {
		int y = 160 - borderImage.getHeight();
		for (int x = 0; x < 128; x += borderImage.getWidth()) {
			borderImage.drawAt(screen, x, 0);
			borderImage.drawAt(screen, x, y);
		}
	}

	public static void drawMenuBackground() {
		screen.setClip(0, 0, 128, 160);
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 160);
		if(backImage != null && !backImage.isEmpty()) {
		backImage.draw(screen);
		}
		drawTiledBorders();
	}

	public static final void drawBackdrop() {
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 160);
		if (backdropImage != null && !backdropImage.isEmpty()) {
			backdropImage.draw(screen);
		}
	}

	/**
	 * MenuItem.baseX is shared by all items, so it is set to each item's slide offset just before
	 * that item draws, or to 0 when nothing animates. The selected item is drawn with state 1 and
	 * the others with 0, and the confirmation popup is drawn last so it sits on top.
	 */
	public static final void drawItems() {
		if (menuItems == null) {
			return;
		}

		if (transitionState == TR_NONE) {
			MenuItem.baseX = 0;
		}

		for (int idx = 0; idx < menuItems.length; idx++) {
			if (transitionState != TR_NONE) {
				MenuItem.baseX = getItemLevel(idx);
			}
			menuItems[idx].draw(screen, ((idx != selectedIndex) ? 0 : 1));
		}
		if (activeItem != null) {
			activeItem.drawPopup(screen);
		}
	}

	public static final void drawLoadingBar(Graphics g) {
		FontSet menu = menuSprite;
		if (menu != null && !menu.isEmpty() && g != null) {
			int imgWidth = menu.getFrameWidth(0);
			int height = menu.getFrameHeight(0);
			int x = (128 - imgWidth) / 2;
			int y = 160 - menu.getFrameHeight(0) - 3;
			// loading bar: filled part from frame 0, rest from frame 1
			int filled = FontSet.getProgress() * imgWidth / 100;
			g.setClip(x, y, filled, height);
			menu.drawFrame(g, 0, x, y);
			g.setClip(x + filled, y, imgWidth - filled, height);
			menu.drawFrame(g, 1, x, y);
			g.setClip(0, 0, 128, 160);
			menuFont.drawText(g, MenuItem.labelTable[24], 64, y - 2, 33);
		}
	}

	/**
	 * The action is cleared after it runs, so each request runs once; values without a case are
	 * dropped.
	 */
	public static final void handlePendingAction() {
		if (pendingAction == 0) {
			return;
		}

		switch (pendingAction) {
		case 0:
		default:
			break;
		case 1:
			initMenus();
			break;

		case 2:
			RaceEngine.loadRace();
			break;

		case 5:
			RaceEngine.loadedTrack = MenuItem.settings[6];
			RaceEngine.loadTrack(RaceEngine.loadedTrack);
			RaceEngine.prepareTrack();
			break;
		}

		pendingAction = 0;
	}

	public static final void suspendRace() {
		if (screenId == 70) {
			RaceEngine.suspend();
		}
	}

	/**
	 * While FontSet.loading is set only the loading bar is drawn, so transitions and input wait.
	 * The transition advances first because finishing it may call switchScreen and change screenId
	 * before this frame draws. Bars are drawn last so they cover everything else.
	 */
	public static final void renderFrame() {
		if (FontSet.loading) {
			drawLoadingBar(screen);
			return;
		}
		updateTransition(frameDelta);

		switch (screenId) {
		case 0:
			drawMenuBackground();
			// With cheats on, a key on the main menu starts a quick 20-racer, 3-lap reversed race
			// for team 0 on the track in settings slot 6, loading the track at once before
			// requesting screen 73.
			if (RaceEngine.cheatsEnabled && (keys & 0x80000) != 0) {
				heldKeys = 0;
				keys = 0;
				gameMode = 0;
				RaceEngine.racerCount = 20;
				RaceEngine.lapCount = 3;
				RaceEngine.reversed = true;
				itemCount = 20;
				pickOpponents(0);
				savedValue = MenuItem.settings[5];
				RaceEngine.loadedTrack = MenuItem.settings[6];
				RaceEngine.loadTrack(RaceEngine.loadedTrack);
				RaceEngine.prepareTrack();
				requestScreen(73);
			}
			break;
		case 1:
			drawMenuBackground();
			break;
		case 2:
			drawMenuBackground();
			break;
		case 3:
			MusicPlayer.setEnabled(MenuItem.settings[0] != 0);
			drawBackdrop();
			syncSound();
			break;
		case 4:
			// Each frame picks a new random field for the team in slot 40 and stores the team
			// order in slots 40 onward; index 0 is that same team, so only the opponents change,
			// and the order stored last is what switchScreen reads when screen 6 opens.
			drawBackdrop();
			drawTeamDetail(40);
			itemCount = RaceEngine.teamNames.length * 2;
			pickOpponents(MenuItem.settings[40]);
			for (int idx = 0; idx < itemCount / 2; idx++) {
				MenuItem.settings[40 + idx] = pickOrder[idx];
			}
			break;
		case 5:
			drawBackdrop();
			break;
		case 6: {
			drawMenuBackground();
			int xOffset2 = getItemLevel(0);
			// The portrait comes from teamLogos for the player pilot's team; when it exists the
			// pilot icon is drawn right-aligned at x 32 beside it, otherwise it is right-aligned
			// at x 64.
			int idx = MenuItem.settings[51];
			pilotPortrait = RaceEngine.teamLogos[(idx / 2)];
			if (pilotPortrait != null) {
				drawPilotIcon(idx, (xOffset2 + 32), 16, true);
				pilotPortrait.drawFrame(screen, 0, (xOffset2 + 96), 32);
				break;
			}
			drawPilotIcon(idx, (xOffset2 + 64), 16, true);
			break;
		}
		case 7:
			drawBackdrop();
			drawRankList();
			break;
		case 8:
			itemCount = RaceEngine.teamStats.length * 2;
			savedValue = MenuItem.settings[5];
			drawBackdrop();
			drawTrackPreview(24);
			break;
		case 9:
			drawBackdrop();
			break;
		case 10:
			drawMenuBackground();
			break;
		case 11:
			itemCount = RaceEngine.teamNames.length * 2;
			savedValue = MenuItem.settings[40];
			drawBackdrop();
			drawStagePreview();
			break;
		case 12:
		case 13:
			drawBackdrop();
			// Screens 12 and 13 show pages 0 and 1 of the pilot standings.
			drawSortedRows(screenId - 12);
			break;
		case 14:
			drawBackdrop();
			drawPilotSelect();
			break;
		case 15:
			drawBackdrop();
			drawTeamDetail(5);
			break;
		case 22:
			drawMenuBackground();
			break;
		case 51:
			saveSettings();
			DataReader.running = false;
			break;
		case 52:
			drawBackdrop();
			// After five keys the bindings are saved. screenId is set back to the screen that was
			// current before setup, so that switchScreen records it as previousScreen when it
			// moves to screen 3.
			if (recordedCount == 5) {
				saveSettings();
				screenId = previousScreen;
				switchScreen(3);
				break;
			}
			drawKeyPrompt();
			break;
		case 64:
			drawBackdrop();
			drawHelpPage();
			break;
		case 70:
			RaceEngine.render(screen);
			break;
		case 77:
			drawResults();
			break;
		case 78:
			drawRankScreen();
			break;
		case 80:
			updateSplash();
			break;
		case 81:
			drawTitle();
			break;
		default:
			break;
		}

		switch (screenId) {
		case 51:
		case 52:
		case 70:
		case 77:
			// these screens draw no menu items
			break;
		default:
			drawItems();
		}

		handleMenuInput();
		drawBars();
	}

	/**
	 * Shows the prompt label for the next key, labels 11 to 15 for keys 0 to 4; at 5 or more the
	 * second line is empty.
	 */
	public static final void drawKeyPrompt() {
		String value = "";
		if (recordedCount == 0) {
			value = MenuItem.labelTable[11];
		} else if (recordedCount == 1) {
			value = MenuItem.labelTable[12];
		} else if (recordedCount == 2) {
			value = MenuItem.labelTable[13];
		} else if (recordedCount == 3) {
			value = MenuItem.labelTable[14];
		} else if (recordedCount == 4) {
			value = MenuItem.labelTable[15];
		}
		menuFont.drawText(screen, MenuItem.labelTable[16], 64, 64, 1);
		menuFont.drawText(screen, value, 64, 96, 1);
	}

	/**
	 * The text scrolls with the slide offset. An arrow frame is drawn at the left when a previous
	 * page exists and at the right when a next page exists. Input is ignored during transitions;
	 * page changes clamp to 0 and the last page.
	 */
	public static final void drawHelpPage() {
		int width = getItemLevel(0);
		int textX = 12;
		int y = 24;
		int page = cursor;
		int lineCount = MenuItem.pageTables[page].length;
		int lastPage = MenuItem.pageTables.length - 1;
		menuFont.drawText(screen, MenuItem.labelTable[17], 64 + width, 4, 1);
		int line = 0;
		for (; line < lineCount; line++) {
			textFont.drawText(screen, MenuItem.pageTables[page][line], textX + width, y, 0);
			y += 8;
		}
		if (page != 0) {
			rightArrow.drawFrame(screen, 0, (width + 6), 140);
		}
		if (page != lastPage) {
			rightArrow.drawFrame(screen, 1, width + 121 - rightArrow.getFrameWidth(
					0), 140);
		}
		if (cheatCounter >= 5) {
			RaceEngine.cheatsEnabled = true;
			menuFont.drawText(screen, "CHEAT", 64, 160, 33);
		}
		if (isTransitioning()) {
			return;
		}
		if ((keys & 0x1) != 0) {
			heldKeys = 0;
			keys = 0;
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			}
		}
		if ((keys & 0x2) != 0) {
			heldKeys = 0;
			keys = 0;
			cursor++;
			if (cursor >= lastPage) {
				cursor = lastPage;
			}
		}
		if ((keys & 0x10) != 0 || (keys & 0x600000) != 0) {
			requestScreen(0);
		}
		// Each press of this key adds one to cheatCounter, and the fifth press enables cheats on
		// the next drawn frame.
		if((keys & 0x100000) != 0) {
			heldKeys = 0;
			keys = 0;
			cheatCounter++;
		}
	}

	/**
	 * When the chosen track differs from the loaded one and no action is queued, this queues a
	 * track load and returns false so callers skip the rest. If another action is already pending,
	 * the preview that is currently loaded is drawn. The preview is centred horizontally and
	 * clipped to its own size.
	 */
	public static final boolean drawTrackPreview(int y) {
		if (pendingAction == 0 && MenuItem.settings[6] != RaceEngine.loadedTrack) {
			pendingAction = 5; // load the selected track first
			return false;
		}
		int xOffset2 = getItemLevel(0);
		int frameX = 64 - RaceEngine.previewWidth / 2 + xOffset2;
		screen.setClip(frameX, y, RaceEngine.previewWidth, RaceEngine.previewHeight);
		RaceEngine.preview.drawAt(screen, frameX, y);
		screen.setClip(0, 0, 128, 160);
		return true;

	}

	public static final void drawStagePreview() {
		if (!drawTrackPreview(8)) {
			return;
		}

		// Slot 9 holds the stage number starting at 1, so the name is at index stage - 1 and is
		// drawn one pixel under the preview.
		menuFont.setText(MenuItem.stageNames[MenuItem.settings[9] - 1]);
		int xOffset2 = getItemLevel(0);
		menuFont.drawBuffer(screen, 64 + xOffset2, 8 + RaceEngine.preview.getHeight() + 1, 1);
	}

	/**
	 * Draws five empty frames, then the first tier of them again as filled frames, e.g. tier 3
	 * shows three filled cells and two empty ones.
	 */
	public static final void drawStatRow(int tier, int x, int y) {
		final int frameWidth = barSprite.getFrameWidth(0);
		for (int i = 0; i < 5; i++) {
			barSprite.drawFrame(screen, 0, x + (i * frameWidth), y);
		}
		for (int i = 0; i < tier; i++) {
			barSprite.drawFrame(screen, 1, x + (i * frameWidth), y);
		}

	}

	/** Puts the given team first and fills the field with other teams in random order. */
	public static final void pickOpponents(int team) {
		// Slots 0 and 1 of pickSlots take the player and teammate from settings slots 51 and 52.
		// Each other team is drawn at random until one not yet marked in the taken bit mask comes
		// up, so itemCount / 2 must not exceed the team count and team ids must stay below 32.
		pickOrder[0] = (byte) team;
		pickSlots[0] = MenuItem.settings[51];
		pickSlots[1] = MenuItem.settings[52];
		int taken = 1 << team;
		for (int slot = 1; slot < itemCount / 2; slot++) {
			int pick;
			do {
				pick = nextRandomBelow(RaceEngine.teamStats.length);
			} while ((taken & 1 << pick) != 0);
			pickOrder[slot] = pick;
			pickSlots[2 * slot + 0] = pick * 2 + 0;
			pickSlots[2 * slot + 1] = pick * 2 + 1;
			taken |= 1 << pick;
		}
	}

	public static final void drawTeamDetail(int settingIndex) {
		// The team id comes from the given settings slot; the labels and the five stat rows, from
		// stats[1] to stats[5], sit at y 80 to 112, eight pixels apart.
		int team = MenuItem.settings[settingIndex];
		int width = getItemLevel(0);
		int menux = 12;
		int y = 80;
		int rowHeight = 8;

		textFont.drawText(screen, MenuItem.labelTable[0], 64 + width, 4, 1);
		screen.setColor(16777215);
		textFont.drawText(screen, MenuItem.labelTable[2], menux + width, y, 0);
		textFont.drawText(screen, MenuItem.labelTable[3], menux + width, (y += rowHeight), 0);
		textFont.drawText(screen, MenuItem.labelTable[4], menux + width, (y += rowHeight), 0);
		textFont.drawText(screen, MenuItem.labelTable[5], menux + width, (y += rowHeight), 0);
		textFont.drawText(screen, MenuItem.labelTable[6], menux + width, (y += rowHeight), 0);
		byte[] stats = RaceEngine.teamStats[team];
		drawPilotIcon(team * 2 + 0, 25 + width, 32, false);
		drawPilotIcon(team * 2 + 1, 76 + width, 32, false);
		width += 76;
		drawStatRow(stats[1], width, 80);
		drawStatRow(stats[2], width, 88);
		drawStatRow(stats[3], width, 96);
		drawStatRow(stats[4], width, 104);
		drawStatRow(stats[5], width, 112);
	}

	/**
	 * Runs every frame and rewrites slots 51 and 52 from the team in slot 40 and the choice in
	 * slot 54, e.g. team 3 with choice 1 makes pilot 7 the player and pilot 6 the teammate.
	 */
	public static final void drawPilotSelect() {
		int xOffset2 = getItemLevel(0);
		int team = MenuItem.settings[40];
		int choice = MenuItem.settings[54];
		int playerPilot = MenuItem.settings[40] * 2;
		int teammate = playerPilot + 1;

		if (choice == 1) {
			playerPilot++;
			teammate--;
		}

		MenuItem.settings[51] = playerPilot;
		MenuItem.settings[52] = teammate;

		textFont.drawText(screen, MenuItem.labelTable[1], 64 + xOffset2, 16, 1);
		int y = 64 + pilotFrameHeight + 2;
		textFont.drawText(screen, RaceEngine.pilotNames[team][choice], 64 + xOffset2, y, 1);
		pilotsSheet.drawCell(screen, playerPilot, 5, 4, 51 + xOffset2, 64);
	}

	/**
	 * Uses sortedOrder as last left by findTeamRank, which switchScreen calls on entering screen
	 * 7, and highlights the row of the team in slot 40.
	 */
	public static final void drawRankList() {
		int width = getItemLevel(0);
		int maxItems = itemCount / 2;
		textFont.drawText(screen, MenuItem.labelTable[7], width + 7, 8, 0);
		textFont.drawText(screen, MenuItem.labelTable[9], width + 28, 8, 0);
		textFont.drawText(screen, MenuItem.labelTable[10], width + 115, 8, 8);
		int lineY = 24;
		for (int index = 0; index < maxItems; index++, lineY += 8) {
			int team = sortedOrder[index];
			if (team == MenuItem.settings[40]) {
				screen.setColor(64, 64, 255);
				screen.fillRect(width, lineY, 128, 8);
			}
			textFont.setText("").append(index + 1);
			textFont.drawBuffer(screen, width + 7, lineY, 0);

			int points = getTeamScore(team);
			textFont.drawText(screen, RaceEngine.teamNames[team], width + 28, lineY, 0);
			textFont.setText("").append(points);
			textFont.drawBuffer(screen, width + 115, lineY, 8);
		}
	}

	public static final void drawSortedRows(int page) {
		int width = getItemLevel(0);
		textFont.drawText(screen, MenuItem.labelTable[7], width + 7, 8, 0);
		textFont.drawText(screen, MenuItem.labelTable[8], width + 28, 8, 0);
		textFont.drawText(screen, MenuItem.labelTable[10], width + 115, 8, 8);
		// ten rows per page
		int maxItems = Math.min(10 * (page + 1), itemCount);
		int lineY = 24;
		for (int index = 10 * page; index < maxItems; index++, lineY += 8) {
			int driver = sortedSlots[index];
			if (driver == MenuItem.settings[51]) {
				screen.setColor(64, 64, 255);
				screen.fillRect(width, lineY, 128, 8);
			}
			textFont.setText("").append(index + 1);
			textFont.drawBuffer(screen, width + 7, lineY, 0);

			int points = MenuItem.settings[(20 + driver)];
			textFont.drawText(screen, RaceEngine.pilotNames[driver >> 1][driver & 1], width + 28, lineY, 0);
			textFont.setText("").append(points);
			textFont.drawBuffer(screen, width + 115, lineY, 8);
		}
	}

	/**
	 * Reads record 1 without creating the store, so a missing store or record, or any other
	 * exception, gives null.
	 */
	public static final byte[] readRecord(String name) {
		byte[] bytes = null;
		try {
			RecordStore rms = RecordStore.openRecordStore(name, false);
			bytes = rms.getRecord(1);
			rms.closeRecordStore();
		} catch (Exception ex) {
			bytes = null;
		}
		return bytes;
	}

	/**
	 * First tries to overwrite record 1 in an existing store; if that throws, it opens the store
	 * with creation enabled and adds the bytes as a new record. Returns false only when the second
	 * path also fails; saveSettings ignores the result.
	 */
	public static final boolean writeRecord(String name, byte[] bytes) {
		try {
			RecordStore rms;
			try {
				rms = RecordStore.openRecordStore(name, false);
				rms.setRecord(1, bytes, 0, bytes.length);
			} catch (Exception ex) {
				rms = RecordStore.openRecordStore(name, true);
				rms.addRecord(bytes, 0, bytes.length);
			}
			rms.closeRecordStore();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/** Values are stored as 24-bit little-endian numbers. */
	public static final boolean readScores(String name, int[] target) {
        byte[] bytes = readRecord(name);
        if (bytes != null) {
            // Each value takes three bytes, lowest first, e.g. bytes 00 00 04 give 262144. Values
            // missing at the end of a short record read as 0, and nothing is sign-extended, so
            // results are always 0 to 16777215.
            for (int i = 0, j = 0; i < target.length; i++, j += 3) {
                int result = 0;
                if (j + 3 <= bytes.length) {
                    result = ((bytes[j + 0] & 0xff) << 0)
                            | ((bytes[j + 1] & 0xff) << 8)
                            | ((bytes[j + 2] & 0xff) << 16);
                }
                target[i] = result;
            }
            return true;
        }
        return false;
    }

	/**
	 * Only the low 24 bits of each value are kept, so a value reads back unchanged only if it lies
	 * between 0 and 16777215.
	 */
	public static final void writeScores(String name, int[] target) {
		byte[] bytes = new byte[target.length * 3];
		for (int i = 0; i < bytes.length; i += 3) {
			int value = target[i / 3];
			bytes[i + 0] = (byte) ((value >> (0 * 8)) & 0xff);
			bytes[i + 1] = (byte) ((value >> (1 * 8)) & 0xff);
			bytes[i + 2] = (byte) ((value >> (2 * 8)) & 0xff);
		}
		writeRecord(name, bytes);
	}

    /**
     * Levels are grouped in pairs by clearing bit 0. Levels 2 and 3 are open while a championship
     * is under way (slot 9 neither 0 nor 100), levels 4 and 5 only after it has ended (slot 9 is
     * 100), and every other level is open.
     */
    public static final boolean isLevelUnlocked(int level) {
        int s = level & ~1;

        if (s == 2) {
            return MenuItem.settings[9] != 0 && MenuItem.settings[9] != 100;
        }

        if (s == 4) {
            return MenuItem.settings[9] == 100;
        }

        return true;
    }
    /**
     * Returns the index of the lowest set bit, e.g. 0x14 gives 2; a value of 0 also gives 0, the
     * same as bit 0.
     */
    public static final int lowestSetBit(final int v) {
        int j = 1;
        int k;
        for (k = 0; k < 32; k++) {
            if ((v & j) != 0) {
                return k;
            }
            j <<= 1;
        }
        return 0;
    }

   public static final String keyName(int i) {
       return keyNames[lowestSetBit(i)];
   }

   /**
    * Keeps only one key per press: the lowest of the five direction and fire bits if any is set,
    * otherwise the lowest of bits 9 to 18, which keyNames labels 0 to 9. Any other key gives 0, so
    * it cannot be bound.
    */
   public static final int lowestBitMask(int steering) {

       int s;
       s = steering & 0x1f;
       if (s != 0) {
           return 1 << lowestSetBit(s);
       }
       s = steering & 0x7fe00;
       if (s != 0) {
           return 1 << lowestSetBit(s);
       }
       return 0;
   }
   /**
    * Each key mask in settings slots 11 to 15 sets one flag when any of its bits is pressed: slot
    * 12 sets 1, 13 sets 2, 11 sets 4, 15 sets 8 and 14 sets 0x10. When slot 1 is 0, flag 4 is
    * always on, and while pauseState is nonzero the result is 0.
    */
   public static final int inputToFlags(int keys) {
       int steering = 0;
       if ((keys & MenuItem.settings[12]) != 0) {
           steering |= 1;
       }
       if ((keys & MenuItem.settings[13]) != 0) {
           steering |= 2;
       }
       if ((keys & MenuItem.settings[11]) != 0) {
           steering |= 4;
       }
       if ((keys & MenuItem.settings[15]) != 0) {
           steering |= 8;
       }
       if ((keys & MenuItem.settings[14]) != 0) {
           steering |= 0x10;
       }
       int flags = steering | (MenuItem.settings[1] == 0 ? 4 : 0);
       if (RaceEngine.pauseState == 0) {
           return flags;
       }
       return 0;
   }
   /**
    * Checks in order: a finished championship (slot 9 past lastStage in mode 1) goes to the rank
    * screen; raceType 1 goes to 75; otherwise the screen depends on gameMode. In mode 1 this also
    * saves settings, so points are stored after each championship race.
    */
   public static final int nextScreenAfterRace() {
	   int next;
		if (MenuItem.settings[9] > RaceEngine.lastStage && gameMode == 1) {
			next = 78;
		} else {
			if (RaceEngine.raceType == 1) {
				next = 75;
			} else {
				if (gameMode == 0) {
					next = 8;
				} else {
					if (gameMode == 1) {
						saveSettings();
						next = 6;
					} else {
						if (gameMode == 2) {
							next = 20;
						} else {
							next = 0;
						}
					}
				}
			}
		}
		return next;
   }

    public static final void moveSelection(int delta) {
        heldKeys = 0;
        keys = 0;
        // Adding the length before the modulo keeps the index non-negative, e.g. index 0 of 5
        // items with delta -1 gives (0 + 5 - 1) % 5 = 4.
        selectedIndex = (selectedIndex + menuItems.length + delta) % menuItems.length;
    }
    public static final void handleMenuInput() {
    	if (transitionState != TR_NONE) {
    		return;
    	}

    	switch (screenId) {
    	    case 52:
    	        // A bound key already recorded is ignored, but the press is still cleared so it
    	        // does not repeat next frame.
    	        int bit = lowestBitMask(keys);
    	        if (bit != 0) {
    			heldKeys = 0;
    			keys = 0;
    			for (int j = 0; j < recordedCount; ++j) {
				if(MenuItem.settings[(11 + j)] == bit)  return;
                }
                MenuItem.settings[11 + recordedCount] = bit;
                recordedCount++;
            }
            return;
        case 70:
            // A soft key during the race switches straight to the pause menu, without a
            // transition: screen 22 in mode 2 and screen 10 otherwise.
            if ((keys & 0x600000) != 0) {
            	heldKeys = 0;
            	keys = 0;
            	if(gameMode == 2) {
            	switchScreen(22);
            	} else {
                switchScreen(10);
            	}
            }
            if (!inputLocked) {
            	inputFlags = inputToFlags(keys);
            }
            return;
    	}

    	if (menuItems == null) {
    		return;
    	}

    	if (activeItem == null) {
			// Soft keys select the last item, or the second to last one when it is a button, and
			// then become a fire press, so the same frame activates that item.
			if ((keys & 0x600000) != 0)
			{
				if ((keys & 0x400000) != 0)
				{
					selectedIndex = menuItems.length-1;
				}
				else
				{
					if (menuItems.length>1)
					{
						if (menuItems[menuItems.length-2].isButton())
						{
							selectedIndex = menuItems.length-2;
						}
					}
				}
				keys = 16;
			}

			MenuItem current = menuItems[selectedIndex];
			// Up and down always move the selection; left and right move it only on buttons, and
			// on adjustable items they change the value instead.
			if ((keys & 0x4) != 0 || ((keys & 0x1) != 0 && current.isButton()))
			{
				moveSelection(-1);
			}
			else if ((keys & 0x8) != 0 || ((keys & 0x2) != 0 && current.isButton()))
			{
				moveSelection(1);
			}
			else if ((keys & 0x10) != 0)
			{
				heldKeys = 0;
				keys = 0;
				// An item with a confirmation opens its popup only when its condition level is
				// unlocked; otherwise it goes straight to its target screen.
				if (current.hasConfirmation())
				{
					if( isLevelUnlocked(current.condition)) {
						   activeItem = current;
					   } else {
						   requestScreen(current.target);
					   }
				}
				else
				{
					requestScreen(current.target);
				}
			}
			else if ((keys & 0x1) != 0 && current.isAdjustable())
			{
				heldKeys = 0;
				keys = 0;
				current.adjust(-1);
			}
			else if ((keys & 0x2) != 0 && current.isAdjustable())
			{
				heldKeys = 0;
				keys = 0;
				current.adjust(1);
			}
	    } else {
	    	// With a popup open, only confirm or cancel is read; handleAction then closes the
	    	// popup.
	    	if ((keys & (0x10 | 0x200000)) != 0) {
	    		handleAction(activeItem.confirmAction);
	    		heldKeys = 0;
	    		keys = 0;
	    	} else if ((keys & 0x400000) != 0) {
	    		handleAction(activeItem.cancelAction);
	    		heldKeys = 0;
	    		keys = 0;
	    	}
    	}
    }

	/**
	 * The animation is chosen by the screen being left, not by the destination. Some screens
	 * switch at once, race and result screens use the bar wipe, and all others slide their items
	 * out. A second request during an animation overwrites pendingScreen and restarts the
	 * animation.
	 */
	public static final void requestScreen(int screen) {
		if (screen < 0) {
			return;
		}

		pendingScreen = screen;

		switch (screenId) {
		case -1:
		case 2:
		case 19:
		case 52:
		case 55:
		case 56:
		case 57:
		case 76:
		case 80:
			switchScreen(screen);
			return;

		case 9:
		case 11:
		case 59:
		case 70:
		case 77:
		case 78:
		case 81:
			startBarsHidden();
			return;
		}

		startLevelFall();
	}

	public static final void switchScreen(int screen) {
		if (screen < 0) {
			return;
		}
		resetTransition();

		try {
			switch (screen) {
			case 6:
				// The championship menu falls back to screen 4, which starts a new championship,
				// when no stage is under way.
				if (MenuItem.settings[9] == 0) {
					screen = 4;
				}
				break;
			case 50:
			case 54:
				// Screens 50 and 54 go back to the previous screen's menu without touching
				// previousScreen, so going back twice returns to the same screen; 50 saves
				// settings first.
				if (screen == 50) {
					saveSettings();
				}

				screenId = previousScreen;
				menuItems = menuSets[screenId];
				selectedIndex = 0;
				return;
			case 52:
				// Key setup keeps previousScreen as it was, so renderFrame can return to the
				// screen from before setup when five keys are recorded.
				screenId = screen;
				recordedCount = 0;
				return;
			case 59:
				screenId = nextScreenAfterRace();
				screen = screenId;
				break;
			default:
				break;
			}

		} catch (Exception ex) {
		}

		previousScreen = screenId;
		screenId = screen;

		selectedIndex = 0;
		// Only ids below 23 have menu lists in menuSets.
		if (screenId < 23) {
			if (screenId != 3 && screenId != 10 && screenId != 22) {
				loadMenuAssets();
			}
			menuItems = menuSets[screenId];
		} else {
			menuItems = null;
		}

		syncSound();

		switch (screenId) {
		case 0:
			noop();
			break;

		case 2:
			gameMode = 2;
			itemCount = RaceEngine.teamNames.length * 2;
			// Mode 2 reseeds the shared generator with a fixed value, so its random field and grid
			// picks repeat from one visit to the next.
			seedRandom(-1426137394);
			break;

		case 4:
			RaceEngine.seasonState = 0;
			int idx = 0;
			// A new championship clears the points of every pilot, starts at stage 1 and resets
			// the total time in slot 55.
			while (idx < RaceEngine.teamStats.length * 2) {
				MenuItem.settings[(20 + idx)] = 0;
				idx++;
			}
			MenuItem.settings[9] = 1;
			MenuItem.settings[55] = 0;
			break;

		case 6:
			gameMode = 1;
			itemCount = RaceEngine.teamNames.length * 2;
			// Rebuilds the field from the team order saved in slots 40 onward, then puts the
			// chosen player and teammate from slots 51 and 52 in the first two pilot slots.
			for (int idx1 = 0; idx1 < itemCount / 2; idx1++) {
				pickOrder[idx1] = MenuItem.settings[40 + idx1];
				pickSlots[2 * idx1 + 0] = pickOrder[idx1] * 2 + 0;
				pickSlots[2 * idx1 + 1] = pickOrder[idx1] * 2 + 1;
			}
			pickSlots[0] = MenuItem.settings[51];
			pickSlots[1] = MenuItem.settings[52];
			break;

		case 7:
			findTeamRank();
			break;

		case 8:
			RaceEngine.seasonState = 0;
			MenuItem.settings[6] = 0;
			RaceEngine.loadedTrack = -1;
			gameMode = 0;
			break;

		case 9: {
			int team = MenuItem.settings[5];
			// This layout differs from pickOpponents: first pilots fill slots 0 to maxItem - 1 and
			// second pilots fill slots maxItem onward. For example, with itemCount 20, team 3
			// gives pickSlots[0] = 6 and pickSlots[10] = 7.
			int maxItem = itemCount / 2;
			pickSlots[0] = team * 2;
			pickSlots[maxItem] = team * 2 + 1;
			int taken = 1 << team;
			for (int idx1 = 1; idx1 < maxItem; idx1++) {
				int id;
				do {
					id = nextRandomBelow(RaceEngine.teamStats.length);
				} while ((taken & (1 << id)) != 0);
				pickSlots[idx1] = id * 2 + 0;
				pickSlots[idx1 + maxItem] = id * 2 + 1;
				taken |= (1 << id);
			}
			break;
		}

		case 10:
			menuItems = menuSets[10];
			menuItems[2].label = RaceEngine.raceType == 2 ? MenuItem.labelTable[31] : MenuItem.labelTable[30];
			break;

		case 11:
			MenuItem.settings[6] = MenuItem.settings[9] - 1;
			// Setting loadedTrack to -1 makes drawTrackPreview queue the stage's track load.
			RaceEngine.loadedTrack = -1;
			break;

		case 12:
		case 13:
			findPilotRank();
			break;

		case 14: {
			MenuItem.settings[54] = 0;
			idle();
			break;
		}

		case 15:
			RaceEngine.seasonState = 0;
			break;

		case 64:
			cursor = 0;
			cheatCounter = 0;
			break;

		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
			RaceEngine.resetRacers();

			// Screen 74 is a one-lap race with only the player and a random direction.
			if (screenId == 74) {
				RaceEngine.addPlayer(pickSlots[0]);
				RaceEngine.lapCount = 1;
				RaceEngine.reversed = (nextRandom() & 1) != 0;
			} else {
				// The player's grid place is random for 72, copied from
				// RaceEngine.player.gridIndex for 75, and last otherwise. The taken mask starts
				// with bit 0 set, so pickSlots[0], the player, is never drawn as an opponent; each
				// opponent slot is drawn at random until an unused one comes up.
				itemCount = Math.min(20, itemCount);
				int playerGridIndex = screenId == 72 ? nextRandomBelow(itemCount)
						: screenId == 75 ? RaceEngine.player.gridIndex : itemCount - 1;
				int taken = 1;

				for (int gridIndex = 0; gridIndex < itemCount; gridIndex++) {
					if (gridIndex == playerGridIndex) {
						RaceEngine.addPlayer(pickSlots[0]);
					} else {
						int next;
						for (next = 0; (taken & (1 << next)) != 0; next = nextRandomBelow(itemCount)) {
						}
						taken |= 1 << next;
						RaceEngine.addOpponent(pickSlots[next]);
					}
				}
				RaceEngine.lapCount = screenId == 71 ? 1 : lapCounts[MenuItem.settings[4]];
				// Slot 7 chooses the direction: 1 gives reversed, 2 gives forward, and 0 leaves it
				// to a random bit.
				RaceEngine.reversed = (MenuItem.settings[7] != 0 ? 2 - MenuItem.settings[7] : nextRandom() & 1) != 0;
			}

			RaceEngine.raceType = screenId == 74 ? 2 : screenId == 71 ? 1 : 0;

			// The first normal championship race moves seasonState from 0 to 1.
			if (RaceEngine.seasonState == 0 && gameMode == 1 && screenId != 71
					&& screenId != 74) {
				RaceEngine.seasonState = 1;
			}

			// All race setups end on the race screen and fall through to queue the race load for
			// the next handlePendingAction.
			screenId = 70;
			// fall through: the race is loaded on the next frame
		case 70:
			pendingAction = 2;
			break;

		case 76:
			// Screen 76 returns to the race screen without queuing a reload.
			screenId = 70;
			break;

		case 77:
			prepareResults();
			break;

		case 78:
			prepareRankScreen();
			break;

		case 80:
			loadLogo();
			break;

		case 81:
			loadTitle();
			break;

		default:
			break;
		}
	}

	/**
	 * The popup is closed after every action, including values without a case.
	 */
	public static final void handleAction(int action) {
		switch (action) {
		default:
			break;
		case 2:
			requestScreen(6);
			break;

		case 6:
			requestScreen(0);
			break;

		case 9:
			requestScreen(4);
			break;

		case 13:
			requestScreen(nextScreenAfterRace());
			break;

		case 11:
			saveSettings();
			requestScreen(0);
			break;

		case 1:
			applyDefaults();
			saveSettings();
			break;

		case 10:
			// Action 10 goes back by mode: single race to screen 1, championship to screen 6,
			// anything else to the main menu.
			if (gameMode == 0) {
				requestScreen(1);
			} else if (gameMode == 1) {
				requestScreen(6);
			} else {
				requestScreen(0);
			}
			break;

		case 7:
			saveSettings();
			break;

		case 8:
			DataReader.running = false;
			break;
		}

		activeItem = null;
	}

	// ==== Randomness Code ====

	public static void seedRandom(int seed) {
		// Also resets the call counter, so randomCalls counts draws since this seed.
		rng.setSeed(seed);
		randomCalls = 0;
	}

	public static int randomRange(int min, int max) {
		// Inclusive at both ends and drawn from the unseeded generator, e.g. min 3 and max 5 gives
		// 3 plus a 16-bit value modulo 3.
		return min + ((rngAux.nextInt() & 65535) % (max + 1 - min));
	}

	/**
	 * Advances the seeded generator and counts the calls.
	 */
	public static int nextRandom() {
		// Keeps the low 16 bits, so results are 0 to 65535 and the modulo helpers below never give
		// negative values.
		int rand = rng.nextInt() & 65535;
		randomCalls++;
		return rand;
	}

	public static int nextRandomBelow(int i) {
		// i must be greater than 0, otherwise the modulo throws ArithmeticException.
		return nextRandom() % i;
	}
	public static int randomInclusive(int min, int max) {
		return min + (nextRandom() % ((max + 1) - min));
	}

	/**
	 * The upper bound is checked last, so if the lower bound exceeds it the upper bound wins, e.g.
	 * clamp(5, 10, 8) gives 8.
	 */
	public static int clamp(int value, int map, int mapSize) {
		if (value < map) {
			value = map;
		}
		if (value > mapSize) {
			value = mapSize;
		}
		return value;
	}

	// ==== Math Code ====
	/** Returns the angle of the vector (dx, dy) on a 256-step circle. */
	public static int atan2Index(int dx, int dy) {
		// isqrt returns the root of its argument times 256, which undoes the shift by 8, so
		// distance is about the vector length; e.g. dx 30, dy 40 gives 2500 >> 8 = 9, and isqrt(9)
		// = 48.
		int distance = isqrt(((dx * dx) + (dy * dy)) >> 8);
		if (distance == 0) {
			return 0;
		}
		// |dx| cannot exceed the length, so this index is about 0..256, and arcCosTable must reach
		// that far.
		int val = Math.abs((dx << 8) / distance);
		val = arcCosTable[val];
		val >>= 2;
		// The table value, shifted down by 2, is mirrored into the other quadrants: 128 - val when
		// dx is negative, 256 - val below the axis, and 128 + val when both are negative.
		if (dy >= 0) {
			if (dx >= 0) {
				return val;
			} else {
				return 128 - val;
			}
		} else {
			if (dx >= 0) {
				return 256 - val;
			} else {
				return 128 + val;
			}
		}
	}

	/**
	 * Runs six Newton steps for the root of i * 256, starting from i itself, e.g. isqrt(9) goes
	 * 132, 74, 52, 48, 48, 48 and returns 48, which is 16 times 3.
	 */
	public static int isqrt(int i) {
		long x = i;
		long iPresh = x << 8;
		// If x is zero, do not attempt to divide by x.
		if (x == 0L) {
			return 0;
		}
		// First step.
		long y = x;
		long some = iPresh / y;
		y += some;
		y >>= 1;
		// Second step.
		some = iPresh / y;
		y += some;
		y >>= 1;
		// Third step.
		some = iPresh / y;
		y += some;
		y >>= 1;
		// Fourth step.
		some = iPresh / y;
		y += some;
		y >>= 1;

		// Fifth step.
		some = iPresh / y;
		y += some;
		y >>= 1;

		// Sixth step.
		some = iPresh / y;
		y += some;
		y >>= 1;

		return (int) y;

	}

	public static final int sign(int value) {
		if (value < 0) {
			return -1;
		} else if (value > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/** Signed shortest difference between two angles on a 256-step circle. */
	public static int angleDiff(int angleA, int angleB) {
		// A positive result means angleB lies ahead of angleA. For example, A 250 and B 10 differ
		// by 240, more than half, so the wrap-around gap of 16 is returned as +16; A 10 and B 250
		// give -16. A gap of exactly 128 keeps the first branch.
		int max = 256;
		int half = max / 2;
		// Find actual difference.
		int diffA = angleA > angleB ? angleA - angleB : angleB - angleA;
		int diffB;
		// If angle difference is less than or equal to half max angle,
		if (diffA <= half) {
			diffB = diffA;
			if (angleB > angleA) {
				return diffB;
			} else {
				return -diffB;
			}
		} else {
			diffB = max - diffA;
			if (angleB > angleA) {
				return -diffB;
			} else {
				return diffB;
			}
		}
	}

	/**
	 * The resource holds, after its header, a count and that many sound values, then a second
	 * count and that many words for the angle table; reading in this order is required.
	 */
	public static final void loadSoundTables() {
		DataReader.openResource("/s");
		DataReader.skipHeader();
		int count = DataReader.readCount();
		soundSamples = new short[count];
		for (int i = 0; i < count; i++) {
			soundSamples[i] = DataReader.readInt();
		}
		int count2 = DataReader.readCount();
		arcCosTable = new short[count2];
		for (int i = 0; i < count2; i++) {
			arcCosTable[i] = (short) DataReader.readWord();
		}
		DataReader.closeResource();
	}
}
