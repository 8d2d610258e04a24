/*
 * Checks the game's rules on boards laid by hand between frames: which lines burst, the points and
 * time a burst gives, swaps that fail, the effects of the extras, later levels, high-score ranks
 * and the name entry. playing opens level 1 of the first difficulty with a full time bar. bursts,
 * pickExtra and timeUpWith then rewrite item types, the cursor, the score or the time in one frame
 * and let the game react over the next ones. Types 4 and 5 never occur on plainBoard, so a line
 * can form only where a test places them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends Phone {
	/**
	 * The three leftmost cells of the top row.
	 */
	private static final int[][] ROW = { { 0, 0 }, { 1, 0 }, { 2, 0 } };

	private static void playing() {
		start(true);
		toMenu();
		newGame(1);
		// The time starts at trackLength, the full bar.
		between(() -> game.timeLeft = game.trackLength);
	}

	/** Lays type 5 on the cells of a plain board and tells whether they burst. */
	private static boolean bursts(int[][] cells) {
		// Each call first waits for the board to settle, so the previous call's burst and refill
		// are over.
		awaitRest();
		final int[] before = new int[1];
		between(() -> {
			plainBoard();
			set(5, cells);
			// The time is reset on every call; three frames later, the count of remaining items
			// shows whether anything burst.
			game.timeLeft = game.trackLength;
			before[0] = game.remainingItems;
		});
		frames(3);
		return read(() -> game.remainingItems) < before[0];
	}

	private static void pickExtra(int type) {
		between(() -> {
			plainBoard();
			set(type, new int[][] { { 3, 0 } }); // on top, between types of their own:
			set(4, new int[][] { { 2, 0 } }); // what drops in after it makes no line
			set(5, new int[][] { { 4, 0 } });
			cursorTo(3, 0);
			// With only 100 time left, a clock's refill to above 600 is plain to see.
			game.timeLeft = 100;
		});
		press(PICK);
	}

	/**
	 * Leaves one unit of time; once it has run out and timeLeft has passed −8, the pick leads on
	 * to the name entry or to the menu.
	 */
	private static void timeUpWith(int score) {
		between(() -> {
			game.score = score;
			game.timeLeft = 1;
		});
		until("the time up", () -> game.gameOver && game.timeLeft < -8);
		press(PICK);
	}

	@Test
	public void threeAlikeInARowAColumnOrEitherDiagonalBurstAndNothingElse() {
		playing();
		// On plainBoard, rows alternate two types, columns cycle through four, and each diagonal
		// repeats a type at most twice in a row, so only the type-5 cells can line up.
		assertTrue("row", bursts(ROW));
		assertTrue("column", bursts(new int[][] { { 4, 2 }, { 4, 3 }, { 4, 4 } }));
		assertTrue("diagonal", bursts(new int[][] { { 1, 3 }, { 2, 4 }, { 3, 5 } }));
		assertTrue("other diagonal", bursts(new int[][] { { 5, 2 }, { 4, 3 }, { 3, 4 } }));
		// An L-shape and three cells with gaps must stay.
		assertFalse("bent", bursts(new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 } }));
		assertFalse("with gaps", bursts(new int[][] { { 0, 6 }, { 2, 6 }, { 4, 6 } }));
	}

	@Test
	public void aBurstItemGivesTenPointsMoreInAChainAndTimeBack() {
		playing();
		final int[] seen = new int[2];
		// chain takes the values 0 and 2: with comboCount 0, three items give 3 × 10 = 30 points;
		// with comboCount 2, they give 3 × 10 × 3 = 90.
		for (int chain = 0; chain < 3; chain += 2) {
			final int combo = chain;
			awaitRest();
			between(() -> {
				plainBoard();
				set(5, ROW);
				game.score = 0;
				game.timeLeft = 100;
				game.comboCount = combo;
			});
			// The lambda keeps the score and time from the frame where the score first turns
			// positive, so both belong to the same burst.
			until("the burst", () -> {
				seen[0] = game.score;
				seen[1] = game.timeLeft;
				return game.score > 0;
			});
			assertEquals(3 * 10 * (combo + 1), seen[0]);
			assertTrue("time back", seen[1] > 120);
		}
	}

	@Test
	public void aSwapThatMakesNoLineSwapsBack() {
		playing();
		between(() -> {
			plainBoard();
			set(4, new int[][] { { 0, 0 } });
			set(5, new int[][] { { 1, 0 } });
			// Picks the 4 at (0,0), then its neighbour, the 5 at (1,0); neither type can make a
			// line on the plain board.
			cursorTo(0, 0);
		});
		press(PICK);
		between(() -> cursorTo(1, 0));
		press(PICK);
		until("the swap going back", () -> game.swapBackTimer > 0);
		awaitRest();
		// After the swap back, both types are in their old cells, and nothing has scored or burst.
		assertArrayEquals(new int[] { 4, 5, 0, 25 },
				new int[] { typeAt(0, 0), typeAt(1, 0), game.score, game.remainingItems });
	}

	@Test
	public void aClockFillsTheTimeBar() {
		playing();
		pickExtra(11);
		// langStrings[16] is the message shown with the refill.
		until("the full time bar", () -> game.timeLeft > 600 && game.message == game.langStrings[16]);
	}

	@Test
	public void aGoClearsTheBoardAndStartsTheNextLevel() {
		playing();
		pickExtra(12);
		// GO empties the board as a cleared count does, and then level 2 starts.
		until("the board cleared", () -> game.clearCountdown > 0 && at(0, 0) < 0);
		until("level 2", () -> game.levelNumber == 2);
	}

	@Test
	public void aJokerMakesEveryPickedItemBurst() {
		playing();
		pickExtra(13);
		// The joker shows through shakeTimer; afterwards, a single pick on a plain board bursts
		// that item alone in the frame of the key, with no partner marked.
		until("the joker", () -> game.shakeTimer > 0);
		awaitRest();
		final int[] before = new int[1];
		between(() -> {
			plainBoard();
			before[0] = game.remainingItems;
			cursorTo(0, 0);
		});
		assertEquals(before[0] - 1, pressAndRead(PICK, () -> game.remainingItems));
		assertEquals(-1, game.partnerItem);
	}

	@Test
	public void aTreasureChestActsAsAClockAGoOrAJoker() {
		playing();
		pickExtra(14);
		// A chest may act as any of the three, so the wait accepts the sign of each.
		until("a clock, GO or joker", () -> game.timeLeft > 600 || game.clearCountdown > 0 || game.shakeTimer > 0);
	}

	@Test
	public void withNoMoveLeftItemsTurnIntoGoExtras() {
		playing();
		// no two alike side by side; then two alike in a corner that no swap joins to a third
		for (int[][] pair : new int[][][] { {}, { { 0, 0 }, { 1, 0 } } }) {
			between(() -> {
				// (c + 3r) % 6 changes by 1 along rows, by 3 along columns and by 4 or 2 along
				// diagonals, so no two neighbours match; the second pass makes one pair of type 9
				// in the top-left corner.
				for (int c = 0; c < 6; c++)
					for (int r = 0; r < 7; r++)
						game.itemType[at(c, r)] = (c + 3 * r) % 6;
				set(9, pair);
				game.timeLeft = game.trackLength;
			});
			until("a GO extra", () -> {
				for (int k = 0; k < game.itemCapacity; k++)
					if (game.itemType[k] == 12)
						return true;
				return false;
			});
		}
	}

	@Test
	public void laterLevelsAskForMoreItemsInLessTimeWithMoreTypes() {
		playing();
		between(() -> {
			game.levelNumber = 5;
			game.remainingItems = 0;
		});
		until("level 6", () -> game.levelNumber == 6);
		// Level 6 asks for 20 + 5·6 = 50 items and offers 6 + 6 / 3 = 8 types.
		assertEquals(20 + 6 * 5, game.remainingItems);
		assertEquals(700 / 3 - 1, game.timeLeft); // no less than a third, less the frame that started it
		assertEquals(6 + 6 / 3, game.typeCount);
	}

	@Test
	public void aTopThreeScoreTakesItsRankAndMovesTheLowerOnesDownOthersGoToTheMenu() {
		playing();
		between(() -> {
			game.highScores[0] = new int[] { 300, 200, 100 };
			game.highScoreNames[0] = new char[][] { "FIRST   ".toCharArray(), "SECOND  ".toCharArray(),
					"THIRD   ".toCharArray() };
		});
		timeUpWith(250);
		until("the name entry", () -> game.screenState == 12);
		// 250 lies between 300 and 200, so it takes rank 2; 200 moves down to third, 100 drops
		// out, and the new name starts as eight A's.
		assertEquals(2, game.rank);
		assertArrayEquals(new int[] { 300, 250, 200 }, game.highScores[0]);
		assertEquals("FIRST   AAAAAAAASECOND  ", new String(game.highScoreNames[0][0])
				+ new String(game.highScoreNames[0][1]) + new String(game.highScoreNames[0][2]));
		press(PICK);
		until("the highscores", () -> game.screenState == 11);
		press(BACK);
		until("the main menu", () -> game.screenState == 2);
		newGame(1);
		timeUpWith(150);
		until("the main menu", () -> game.screenState == 2);
		// 150 misses the table: the game goes straight to the menu, rank reads 99, and the scores
		// stay as they were.
		assertEquals(99, game.rank);
		assertArrayEquals(new int[] { 300, 250, 200 }, game.highScores[0]);
	}

	@Test
	public void theNameEntryStepsThroughTheLetters() {
		playing();
		timeUpWith(10);
		until("the name entry", () -> game.screenState == 12);
		StringBuilder letters = new StringBuilder();
		// The first letter starts at 'A': UP gives B, DOWN gives A, DOWN gives a space, DOWN keeps
		// the space, and UP gives A again.
		for (int key : new int[] { UP, DOWN, DOWN, DOWN, UP }) {
			press(key);
			letters.append((char) read(() -> game.highScoreNames[0][0][game.nameCursor]));
		}
		assertEquals("BA  A", letters.toString());
		int[] cursor = new int[4];
		// nameCursor never goes below 0: LEFT at 0 leaves it there.
		int[] keys = { LEFT, RIGHT, LEFT, LEFT };
		for (int i = 0; i < 4; i++) {
			press(keys[i]);
			cursor[i] = read(() -> game.nameCursor);
		}
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, cursor);
		// The last letter is set to 'Z' between frames; eight RIGHT presses and an UP leave it as
		// Z, and PICK stores the name as AAAAAAAZ.
		between(() -> game.highScoreNames[0][0][7] = 'Z');
		for (int i = 0; i < 8; i++)
			press(RIGHT);
		press(UP);
		press(PICK);
		until("the highscores", () -> game.screenState == 11);
		assertEquals("AAAAAAAZ", game.highScoreTexts[0][0]);
	}
}
