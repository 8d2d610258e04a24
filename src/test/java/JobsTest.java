/*
 * Drives the whole game through the headless phone that Phone sets up, one JUnit test per job: the
 * first start, the language and music questions, the menus, play, pause, saving and loading,
 * options, high scores, help, about and quit. Every test begins with start, where true wipes the
 * record stores first, and most then walk to the main menu with toMenu before steering by key
 * presses. State is checked between frames through read, between and until, or right after a wait
 * such as until or awaitRest has returned. Restarts with start(false) keep the record store, which
 * is how the tests check what outlives the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of the game, played through its keys. */
public class JobsTest extends Phone {

	@Test
	public void theFirstStartMakesTheRecordStoreLoadsEverythingAndAsksForALanguage() {
		start(true);
		// A wiped store brings up the language question, screen state 13, before anything else.
		until("the language question", () -> game.screenState == 13);
		// After loading, the record store manager holds exactly one store, named "meins".
		assertArrayEquals(new String[] { "meins" }, MIDletBridge.getRecordStoreManager().listRecordStores());
		assertEquals(46, PuzzleCanvas.glyphTable.length);
		assertEquals("PRESS ANY KEY", game.langStrings[50]);
		// Every image the game loads must be non-null; the last set gathers the single images and
		// both fonts.
		Image[][] images = { game.iconImages, game.iconHighlightImages, game.extraImages, game.explosionImages,
				game.borderImages, { game.backgroundImage, game.santaImage, game.logoImage, game.handImage,
						game.companyLogo, game.menuArrow, game.cursorImage, game.timeBarImage, game.readyImage,
						game.gameOverImage, game.clearImage, game.lineImage, PuzzleCanvas.fontLight,
						PuzzleCanvas.fontDark } };
		for (Image[] set : images)
			for (Image image : set)
				assertNotNull(image);
		// The first 999 entries of randomTable must each lie in 1 to 10.
		for (int i = 0; i < 999; i++)
			assertTrue(game.randomTable[i] >= 1 && game.randomTable[i] <= 10);
	}

	@Test
	public void theChosenLanguageSwitchesTheTextsAndLaterStartsAskAboutMusic() {
		start(true);
		until("the language question", () -> game.screenState == 13);
		choose(1); // DEUTSCH
		until("the music question", () -> game.screenState == 30);
		assertEquals("NEUES SPIEL", game.langStrings[1]);
		// A restart without wiping keeps the stored language: it goes straight to the music
		// question, languageMode reads -1 and the German texts are still loaded.
		start(false);
		until("the music question", () -> game.screenState == 30);
		assertEquals(-1, game.languageMode);
		assertEquals("NEUES SPIEL", game.langStrings[1]);
	}

	@Test
	public void musicYesShowsTheLogoThenTheTitleWithItsMusic() {
		start(true);
		until("the language question", () -> game.screenState == 13);
		// Entry 2 is ENGLISH, the entry toMenu picks as well.
		choose(2);
		until("the music question", () -> game.screenState == 30);
		choose(1); // YES
		// With music on, the start leads through the logo screen, state 10, to the title, state 2,
		// and creates a sound player.
		until("the maker's logo", () -> game.screenState == 10);
		until("the title", () -> game.screenState == 2);
		assertTrue(game.musicOn);
		assertNotNull(game.sound.player);
	}

	@Test
	public void theMainMenuMovesAndOpensWhatIsPicked() {
		start(true);
		toMenu();
		assertEquals(2, read(() -> game.menuIndex)); // NEW GAME: no CONTINUE without a paused game
		press(UP);
		assertEquals(2, read(() -> game.menuIndex));
		// Four DOWN presses from 2 would reach 6, but the bar stops at 5, the last entry.
		for (int i = 0; i < 4; i++)
			press(DOWN);
		assertEquals(5, read(() -> game.menuIndex));
		// Entry 4 of the main menu opens the options, state 5.
		choose(4);
		until("the options", () -> game.screenState == 5);
	}

	@Test
	public void aNewGamePreviewsTheDifficultiesAndStartsLevelOne() {
		start(true);
		toMenu();
		choose(2);
		until("the difficulties", () -> game.screenState == 8);
		// BACK leaves the difficulties for the main menu, and entry 2 opens them again.
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
		choose(2);
		until("the difficulties", () -> game.screenState == 8);
		int[] preview = new int[4];
		// For each difficulty page, counts the icons shown (menuIconState above -1) in one frame
		// and then steps right; the fourth RIGHT finds the last page, so its count repeats: 6, 7,
		// 8, 8.
		for (int i = 0; i < 4; i++) {
			preview[i] = read(() -> {
				int shown = 0;
				for (int state : game.menuIconState)
					shown += state > -1 ? 1 : 0;
				return shown;
			});
			press(RIGHT);
		}
		assertArrayEquals(new int[] { 6, 7, 8, 8 }, preview);
		// LEFT goes back to the middle difficulty, whose preview showed 7, and key code -6 starts
		// it; its level 1 has levelIndex 2 and typeCount 7 and asks for 25 items.
		press(LEFT);
		press(-6);
		awaitRest();
		assertEquals(2, game.levelIndex);
		assertEquals(1, game.levelNumber);
		assertEquals(7, game.typeCount);
		assertEquals(25, game.remainingItems);
	}

	@Test
	public void swappingAnItemWithItsNeighbourIntoALineBurstsIt() {
		start(true);
		toMenu();
		newGame(1);
		// On a plain board, type 5 goes on columns 0 and 1 of row 0 and on column 2 of row 1, one
		// swap short of a line.
		between(() -> {
			plainBoard();
			set(5, new int[][] { { 0, 0 }, { 1, 0 }, { 2, 1 } });
		});
		press(-4); // the arrows move the hand
		press(-4);
		press(-2);
		// The hand ends on column 2, row 1: x = 34 + 34·2, y = 26 + 34·1.
		assertEquals(34 + 68, read(() -> game.cursorX));
		assertEquals(26 + 34, read(() -> game.cursorY));
		press(-5); // FIRE picks
		// The first pick marks the item under the hand as partnerItem.
		assertEquals(read(() -> at(2, 1)), read(() -> game.partnerItem));
		// Key -1 brings the hand to row 0, and FIRE there swaps the pair, which completes the
		// row-0 line of three: the 25 items fall to at most 22 and the score gains at least 3 ×
		// 10.
		press(-1);
		press(-5);
		until("the line bursting", () -> game.remainingItems <= 22);
		assertTrue(game.score >= 30);
	}

	@Test
	public void aPickedBombBurstsItsEightNeighbours() {
		start(true);
		toMenu();
		newGame(1);
		between(() -> {
			plainBoard();
			set(10, new int[][] { { 2, 3 } });
			cursorTo(2, 3);
		});
		// The pick removes the bomb and its eight neighbours within the frame of the key: 25 − 9 =
		// 16 are left, for at least 9 × 10 points.
		assertEquals(25 - 9, pressAndRead(PICK, () -> game.remainingItems));
		assertTrue(game.score >= 90);
	}

	@Test
	public void clearingTheCountClearsTheBoardAndStartsTheNextLevel() {
		start(true);
		toMenu();
		newGame(1);
		// A count of zero ends the level; the board empties under message 19 before level 2
		// begins.
		between(() -> game.remainingItems = 0);
		until("the board cleared", () -> game.clearCountdown > 0 && game.message == game.langStrings[19]
				&& at(0, 0) < 0);
		until("level 2", () -> game.levelNumber == 2);
		// Level 2 asks for 30 items, five more than level 1's 25.
		assertEquals(30, game.remainingItems);
		assertEquals(350 - 2 * 20 - 1, game.timeLeft); // less the frame that started it
	}

	@Test
	public void whenTheTimeIsUpAPickEntersATopThreeScore() {
		start(true);
		toMenu();
		newGame(1);
		between(() -> {
			game.timeLeft = 1;
			game.score = 120;
		});
		// Waits until gameOver shows message 10 and timeLeft has gone below −8, and only then
		// presses the pick.
		until("the time up", () -> game.gameOver && game.message == game.langStrings[10] && game.timeLeft < -8);
		press(PICK);
		until("the name entry", () -> game.screenState == 12);
		// 120 ranks first in the fresh table and is stored in highScores[0][0], the row of the
		// first difficulty.
		assertEquals(1, game.rank);
		assertEquals(120, game.highScores[0][0]);
	}

	@Test
	public void pauseOffersToContinueTheSameBoard() throws Exception {
		start(true);
		toMenu();
		newGame(1);
		// pause records the board in the same frame as the BACK press.
		int[] before = pause();
		// With a paused game, the extended menu opens on entry 1, CONTINUE.
		assertEquals(1, read(() -> game.menuIndex));
		press(PICK);
		until("the game", () -> game.screenState == 1);
		// The resumed board matches the one from before the pause, chest cells aside.
		assertSameBoard(before, board());
		// the phone pauses and resumes the MIDlet too, as its window does when minimized and restored
		Thread thread = game.gameThread;
		MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// pauseApp followed by startApp must keep the running game thread instead of starting
		// another.
		phone.pauseApp();
		phone.startApp();
		assertSame("one game thread", thread, game.gameThread);
		assertTrue(thread.isAlive());
	}

	@Test
	public void aSavedGameOutlivesSettingsWritesAndLoadsOn() {
		start(true);
		toMenu();
		newGame(3);
		between(() -> {
			game.score = 470;
			game.levelNumber = 4;
		});
		int[] before = pause();
		// timeLeft is taken right after the pause, to be compared with the loaded game.
		int time = game.timeLeft;
		choose(5); // SAVE AND QUIT
		awaitEnd();
		start(false);
		toMenu();
		choose(4);
		until("the options", () -> game.screenState == 5);
		// Two settings writes follow, leaving the options with BACK and quitting from the plain
		// menu, each after a restart, and the saved game must survive both.
		press(BACK); // stores the settings
		until("the main menu", () -> game.screenState == 2);
		choose(5); // QUIT stores them too
		awaitEnd();
		start(false);
		toMenu();
		// Entry 3 loads the game; the figures and the board are read in one frame, so they belong
		// together.
		choose(3);
		int[][] after = new int[1][];
		int[] figures = new int[5];
		between(() -> {
			after[0] = board();
			figures[0] = game.levelIndex;
			figures[1] = game.levelNumber;
			figures[2] = game.score;
			figures[3] = game.timeLeft;
			figures[4] = game.typeCount;
		});
		assertArrayEquals(new int[] { 3, 4, 470, 9 }, new int[] { figures[0], figures[1], figures[2], figures[4] });
		// The loaded time may have lost a few frames: it must be at most the paused value and
		// within 10 of it.
		assertTrue(figures[3] <= time && figures[3] > time - 10);
		assertSameBoard(before, after[0]);
	}

	@Test
	public void loadGameWithNoneStoredWarns() {
		start(true);
		toMenu();
		choose(3);
		// Without a stored game, entry 3 only raises a warning, and the screen stays on the main
		// menu, state 2.
		until("the warning", () -> game.warningTimer > 0);
		assertEquals(2, game.screenState);
	}

	@Test
	public void theOptionsSwitchMusicBackgroundAndLanguage() {
		start(true);
		toMenu();
		choose(4);
		until("the options", () -> game.screenState == 5);
		// Entry 1 toggles the music: turning it on creates the sound player, turning it off sets
		// it to null.
		choose(1);
		assertTrue(game.musicOn);
		assertNotNull(game.sound.player);
		choose(1);
		assertFalse(game.musicOn);
		assertNull(game.sound.player);
		choose(2);
		assertFalse(game.backgroundOn);
		// Entry 3 moves the language on from English, set by toMenu, to German, so the options
		// title reads OPTIONEN.
		choose(3);
		assertEquals("OPTIONEN", game.langStrings[3]);
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
	}

	@Test
	public void theHighscoresShowTheTopThreeOfEachDifficulty() {
		start(true);
		toMenu();
		// Only the top name of the second difficulty is set, padded to eight characters; the first
		// difficulty still shows NOBODY.
		between(() -> game.highScoreNames[1][0] = "SANTA   ".toCharArray());
		choose(4);
		// Entry 4 of the options opens the high scores, state 11.
		choose(4);
		until("the highscores", () -> game.screenState == 11);
		assertEquals("NOBODY", game.highScoreTexts[0][0]);
		assertEquals("SANTA   ", game.highScoreTexts[1][0]);
		int[] pages = new int[4];
		// Three RIGHT presses step pageIndex to 1 and then 2, where it stays; LEFT returns it to
		// 1.
		for (int i = 0; i < 4; i++) {
			press(i < 3 ? RIGHT : LEFT);
			pages[i] = read(() -> game.pageIndex);
		}
		assertArrayEquals(new int[] { 1, 2, 2, 1 }, pages);
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
	}

	@Test
	public void theHelpHasNinePagesInTheChosenLanguage() {
		start(true);
		toMenu();
		choose(4);
		until("the options", () -> game.screenState == 5);
		choose(3); // DEUTSCH
		choose(5);
		until("the help", () -> game.screenState == 4);
		// The help texts follow the language chosen in the options: the first German heading is
		// DAS ZIEL.
		assertEquals("DAS ZIEL", game.helpStrings[0]);
		// Nine RIGHT presses leave pageIndex at 9, and LEFT brings it back to 8.
		for (int i = 0; i < 9; i++)
			press(RIGHT);
		assertEquals(9, read(() -> game.pageIndex));
		press(LEFT);
		assertEquals(8, read(() -> game.pageIndex));
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
	}

	@Test
	public void aboutShowsAndGoesBack() {
		start(true);
		toMenu();
		choose(4);
		// Entry 6 of the options is the about screen, state 9.
		choose(6);
		until("the about screen", () -> game.screenState == 9);
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
	}

	@Test
	public void quitStoresTheSettingsAndEndsTheMIDlet() {
		start(true);
		toMenu();
		// The background is switched off behind the menu, then QUIT, entry 5, must store it: the
		// next start without wiping reads it back as false.
		between(() -> game.backgroundOn = false);
		choose(5);
		awaitEnd();
		start(false);
		assertFalse(game.backgroundOn);
	}

	@Test
	public void settingsLanguageHighscoresAndTheSavedGameOutliveARestart() {
		start(true);
		toMenu();
		// Sets the settings, language mode, all three high-score rows, one name and a saved game
		// directly between frames, not through the keys.
		between(() -> {
			game.helpOn = false;
			game.musicOn = true;
			game.backgroundOn = false;
			game.languageMode = -1;
			game.highScores = new int[][] { { 1234560, 20, 10 }, { 0, 0, 0 }, { 500, 400, 300 } };
			game.highScoreNames[2][1] = "ELF     ".toCharArray();
			game.savedLevel = 2;
			game.savedStage = 7;
			game.savedTimer = 555;
			game.savedScore = 98760;
			game.savedBonus = 33;
			game.savedItemX[41] = 204;
			game.savedItemY[41] = 230;
			game.savedItemType[41] = 9;
			game.savedItemColumn[41] = 5;
		});
		choose(4);
		until("the options", () -> game.screenState == 5);
		// Leaving the options writes them all; start(false) then ends the MIDlet through
		// stopRequested and reloads from the same store.
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
		start(false);
		assertArrayEquals(new boolean[] { false, true, false },
				new boolean[] { game.helpOn, game.musicOn, game.backgroundOn });
		assertEquals(-1, game.languageMode);
		assertArrayEquals(new int[][] { { 1234560, 20, 10 }, { 0, 0, 0 }, { 500, 400, 300 } }, game.highScores);
		assertEquals("ELF     ", new String(game.highScoreNames[2][1]));
		assertArrayEquals(new int[] { 2, 7, 555, 98760, 33, 204, 230, 9, 5 },
				new int[] { game.savedLevel, game.savedStage, game.savedTimer, game.savedScore, game.savedBonus,
						game.savedItemX[41], game.savedItemY[41], game.savedItemType[41], game.savedItemColumn[41] });
	}
}
