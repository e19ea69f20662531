/*
 * Runs the real MIDlet in headless MicroEmulator and checks the canvas counters from outside.
 * start() launches it and polls for the GameCanvas on screen. gameThread() finds the loop thread
 * by a GameCanvas.run frame in its stack. frames() waits out whole frames by counting that
 * thread's sleeps through the thread MXBean. Tests pause the MIDlet before setting counters by
 * hand and calling frame() directly. @After exits and waits until no loop thread is left, so each
 * test starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

public class GameCanvasTest {

	// starts CMidlet in MicroEmulator and returns the canvas it shows
	static GameCanvas start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "CMidlet"});
		// Polls up to 100 times at 50 ms, about five seconds, because the canvas is shown some
		// time after the emulator starts.
		for (int i = 0; i < 100; i++) {
			Displayable d = CMidlet.instance == null ? null : Display.getDisplay(CMidlet.instance).getCurrent();
			if (d instanceof GameCanvas) {
				return (GameCanvas) d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no GameCanvas shown");
	}

	static String state(GameCanvas c)
	{
		// Locks the canvas as frame() and paint() do, so all three counters come from the same
		// frame.
		synchronized (c) {
			return c.group + "/" + c.row + "/" + c.out;
		}
	}

	// the thread running a game's frame loop, or null
	static Thread gameThread()
	{
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
					return t;
				}
			}
		}
		return null;
	}

	// waits until the game's loop has gone through n whole frames: it sleeps once a frame
	static void frames(int n) throws Exception
	{
		long id = gameThread().getId();
		// One wait more than n, because the loop may already be partway through a sleep when
		// counting starts.
		long end = waits(id) + n + 1;
		for (int i = 0; i < 100 && waits(id) < end; i++) {
			Thread.sleep(50);
		}
		assertTrue("game loop stopped", waits(id) >= end);
	}

	static long waits(long id)
	{
		return ManagementFactory.getThreadMXBean().getThreadInfo(id).getWaitedCount();
	}

	static void awaitMove(GameCanvas c, String from) throws Exception
	{
		// Stops as soon as the state differs, or after about five seconds.
		for (int i = 0; i < 100 && state(c).equals(from); i++) {
			Thread.sleep(50);
		}
		assertNotEquals("game does not move", from, state(c));
	}

	static void awaitGameEnd() throws Exception
	{
		for (int i = 0; i < 100 && gameThread() != null; i++) {
			Thread.sleep(50);
		}
		assertNull("a game still runs", gameThread());
	}

	@After
	public void exit() throws Exception
	{
		if (CMidlet.instance != null) {
			CMidlet.exit();
		}
		awaitGameEnd();
	}

	@Test
	public void startShowsCanvasWhoseFramesAdvance() throws Exception
	{
		GameCanvas c = start();
		awaitMove(c, state(c));
	}

	@Test
	public void wavesArePlayedRowAfterRow() throws Exception
	{
		String table = Arrays.deepToString(WaveData.waves);
		GameCanvas c = start();
		CMidlet.instance.pauseApp();
		// Lets any frame() already running on the loop thread finish before the counters are
		// overwritten.
		frames(1);
		// N2 of the first group: {0, 13}, {1, 3}, 16 enemies
		c.group = 0;
		c.row = 2;
		c.out = 0;
		// Each call sends one enemy, so out climbs 1 to 16 while the row stays put.
		for (int i = 1; i <= 16; i++) {
			c.frame();
			assertEquals("0/2/" + i, state(c));
		}
		// With out equal to the row's total, this call moves to row 3 and resets out.
		c.frame();
		assertEquals("0/3/0", state(c));
		// the first group's last row moves on to the next group
		c.row = 86;
		c.out = 312;
		c.frame();
		assertEquals("1/0/0", state(c));
		// lv1 sends nobody
		c.group = 3;
		c.row = 0;
		c.out = 0;
		c.frame();
		assertEquals("3/1/0", state(c));
		// the very last row stays
		c.row = 9;
		c.out = 200;
		// Two calls show that the final state does not drift.
		c.frame();
		c.frame();
		assertEquals("3/9/200", state(c));
		// HN- O14 sends 2 of type 6 and 20 of type 13
		c.group = 2;
		c.row = 65;
		c.out = 21;
		c.frame();
		assertEquals("2/65/22", state(c));
		// H- F2 sends 105 of type 1
		c.group = 1;
		c.row = 36;
		c.out = 104;
		c.frame();
		assertEquals("1/36/105", state(c));
		// frame() must only read the shared table; this checks that nothing wrote to it.
		assertEquals(table, Arrays.deepToString(WaveData.waves));
	}

	@Test
	public void pauseHoldsTheGameAndResumeMovesIt() throws Exception
	{
		GameCanvas c = start();
		CMidlet.instance.pauseApp();
		frames(1);
		String paused = state(c);
		frames(5);
		assertEquals(paused, state(c));
		// the host resumes the MIDlet as MicroEmulator does when its window is restored
		CMidlet.instance.startApp();
		awaitMove(c, paused);
	}

	@Test
	public void exitEndsTheGameAndStartBuildsANewOne() throws Exception
	{
		GameCanvas old = start();
		old.commandAction(old.exitCommand, old);
		// Exiting through the command clears the running instance.
		assertNull(CMidlet.instance);
		awaitGameEnd();
		String ended = state(old);
		GameCanvas c = start();
		assertTrue(c != old);
		awaitMove(c, state(c));
		// The old canvas stays frozen once its loop has ended.
		assertEquals(ended, state(old));
	}
}
