import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDlet in MicroEmulator's headless phone. Every frame the game thread
 * waits until the phone has drawn it; steps given here run in that wait, one a
 * frame, so they see and change the game between two frames.
 */
class Phone {
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, PICK = Canvas.KEY_NUM5, BACK = -7;
	static PuzzleCanvas game;
	private static Frames phone;

	/**
	 * Runs at most one queued step per repaint. A step that throws is caught and kept for the test
	 * thread that queued it, so the emulator's paint goes on and the failure is raised in the
	 * test.
	 */
	private static class Frames implements DisplayRepaintListener {
		final LinkedList<Runnable> steps = new LinkedList<Runnable>();
		int stepsRun;
		RuntimeException failure;

		public synchronized void repaintInvoked(MutableImage image) {
			if (steps.isEmpty())
				return;
			try {
				steps.removeFirst().run();
			} catch (RuntimeException e) {
				failure = e;
			}
			// Counted even when the step failed, so the waiting between() still reaches its target
			// and rethrows.
			stepsRun++;
			notifyAll();
		}
	}

	/** Runs step between two frames and waits until it has run. */
	static void between(Runnable step) {
		synchronized (phone) {
			// The new step runs after those already queued. With 4 steps run and 1 waiting, it is
			// done once stepsRun reaches 6.
			int target = phone.stepsRun + phone.steps.size() + 1;
			phone.steps.add(step);
			long end = System.currentTimeMillis() + 10000;
			while (phone.stepsRun < target) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					// Dropped so no stale step runs in a later frame or a later test once this one
					// has failed.
					phone.steps.clear();
					fail("the game drew no frame");
				}
				try {
					// Waiting releases the phone's lock, which repaintInvoked needs in order to
					// run the step.
					phone.wait(left);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// Cleared before rethrowing, so one failure is reported once and not again by the next
			// call.
			RuntimeException e = phone.failure;
			phone.failure = null;
			if (e != null)
				throw e;
		}
	}

	static int read(final IntSupplier value) {
		final int[] result = new int[1];
		// The value is computed in the game's wait between frames. The array carries it out of the
		// lambda.
		between(() -> result[0] = value.getAsInt());
		return result[0];
	}

	/** Waits, frame by frame and for 30 seconds at the most, until the game shows what. */
	static void until(String what, BooleanSupplier shown) {
		long end = System.currentTimeMillis() + 30000;
		// Each check costs one frame. The deadline is only looked at after a false reading.
		while (read(() -> shown.getAsBoolean() ? 1 : 0) == 0)
			if (System.currentTimeMillis() > end)
				fail("the game never showed " + what);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++)
			between(() -> {});
	}

	/** Presses key for one frame, as the phone does, and releases it once the game has taken it. */
	static void press(int key) {
		pressAndRead(key, () -> 0);
	}

	/** Presses key and tells value as it is in the frame that took the key. */
	static int pressAndRead(int key, IntSupplier value) {
		final int[] result = new int[1];
		// Press and release go in frames of their own, so the game takes the key in one frame.
		between(() -> game.keyPressed(key));
		between(() -> {
			game.keyReleased(key);
			result[0] = value.getAsInt();
		});
		return result[0];
	}

	/** Starts the MIDlet as the phone does; with an empty record store on a first start. */
	static void start(boolean firstStart) {
		// The headless phone is started once per JVM. Later starts end the running MIDlet and
		// start it anew on the same emulator.
		if (phone == null) {
			Headless.main(new String[] { "--usesystemclassloader", "SantasPuzzleParty" });
			phone = new Frames();
			DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(phone);
		} else {
			end();
			// Records are wiped only on a first start, so settings and saves outlive the other
			// starts.
			if (firstStart)
				((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Waits at most 1000 times 10 ms for the canvas to be shown.
		for (int i = 0; !(display.getCurrent() instanceof PuzzleCanvas); i++) {
			assertTrue("the phone shows the game", i < 1000);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		game = (PuzzleCanvas) display.getCurrent();
	}

	/** Ends the MIDlet, as the phone does when it is closed, and waits until its thread has ended. */
	static void end() {
		// A dead thread draws no frames, so between() would fail. The stop flag is then set only
		// while it lives.
		if (game.gameThread.isAlive())
			between(() -> game.stopRequested = true);
		awaitEnd();
	}

	static void awaitEnd() {
		try {
			game.gameThread.join(10000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		assertTrue("the MIDlet has ended", !game.gameThread.isAlive());
	}

	/** Moves the menu's bar to index and picks that entry. */
	static void choose(int index) {
		// At most ten moves. An index the bar cannot reach ends with the entry it stopped on being
		// picked.
		for (int i = 0; i < 10 && read(() -> game.menuIndex) != index; i++)
			press(read(() -> game.menuIndex) < index ? DOWN : UP);
		press(PICK);
	}

	/** From a start, through the language and music questions and the title, to the main menu. */
	static void toMenu() {
		until("a question", () -> game.screenState == 13 || game.screenState == 30);
		if (read(() -> game.screenState) == 13)
			choose(2); // ENGLISH
		until("the music question", () -> game.screenState == 30);
		choose(2); // no music
		until("the title", () -> game.screenState == 2);
		press(Canvas.KEY_NUM1);
		until("the main menu", () -> game.titleStage == 2);
	}

	/** From the main menu, starts level 1 of a difficulty (1 to 3) and waits until its board rests. */
	static void newGame(int difficulty) {
		choose(2);
		until("the difficulties", () -> game.screenState == 8);
		for (int i = 1; i < difficulty; i++)
			press(RIGHT);
		press(PICK);
		awaitRest();
	}

	static void awaitRest() {
		until("a board at rest", () -> game.screenState == 1 && game.readyTimer == 0 && game.animating
				&& game.dragState == 1 && game.swapTimer == 0 && game.swapBackTimer == 0 && full());
	}

	private static boolean full() {
		for (int c = 0; c < 6; c++)
			for (int r = 0; r < 7; r++)
				if (at(c, r) < 0)
					return false;
		return true;
	}

	/** The item at rest in column c (0 to 5), row r (0 to 6), or -1. */
	static int at(int c, int r) {
		// Only an item exactly on a cell's pixel position counts, so a falling item matches no
		// cell. Column 2, row 1 is x 102, y 60.
		for (int k = 0; k < game.itemCapacity; k++)
			if (game.itemType[k] > -1 && game.itemX[k] == 34 + 34 * c && game.itemY[k] == 26 + 34 * r)
				return k;
		return -1;
	}

	static int typeAt(int c, int r) {
		// The cell must hold an item at rest; for an empty one at() gives -1 and the index fails.
		return game.itemType[at(c, r)];
	}

	/** Lays out a board with moves but no line of three: types 0 to 3, 4 and 5 stay free. */
	static void plainBoard() {
		for (int c = 0; c < 6; c++)
			for (int r = 0; r < 7; r++)
				game.itemType[at(c, r)] = (c % 2 + r) % 4;
	}

	static void set(int type, int[][] cells) {
		for (int[] cell : cells)
			game.itemType[at(cell[0], cell[1])] = type;
	}

	static void cursorTo(int c, int r) {
		game.cursorX = 34 + 34 * c;
		game.cursorY = 26 + 34 * r;
	}

	/** The types on the board, column by column (call between frames). */
	static int[] board() {
		// 6 columns of 7 rows. Index i is 7 * column + row.
		int[] types = new int[42];
		for (int i = 0; i < 42; i++) {
			int k = at(i / 7, i % 7);
			types[i] = k < 0 ? -1 : game.itemType[k]; // -1: an empty cell
		}
		return types;
	}

	/** The same board, but where the game turned an item into a treasure chest of its own. */
	static void assertSameBoard(int[] expected, int[] actual) {
		for (int i = 0; i < 42; i++)
			if (actual[i] != 14)
				assertEquals("the item in column " + i / 7 + ", row " + i % 7, expected[i], actual[i]);
	}

	/** Pauses a game at rest with the right soft key. */
	static int[] pause() {
		final int[][] before = new int[1][];
		// The board is read in the frame that takes the press, so it is the board from just before
		// the pause.
		between(() -> {
			before[0] = board();
			game.keyPressed(BACK);
		});
		between(() -> game.keyReleased(BACK));
		until("the paused menu", () -> game.screenState == 2 && game.extendedMenu);
		return before[0];
	}
}
