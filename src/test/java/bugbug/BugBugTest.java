/*
 * Starts an HTTP server on a free port that records each query and always answers 4242. A
 * temporary JAD points Highscore-URL at that server, and BugBug is launched headless in
 * MicroEmulator. The tests press keys through the display and poll YopparaiCanvas's static state,
 * reading private static fields by reflection. All tests share one MIDlet and canvas, so each one
 * first waits for the title screen.
 */
package bugbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays BugBug headless in MicroEmulator, as the host starts it from a JAD. */
public class BugBugTest {
	/**
	 * The handler adds queries on the server's thread while tests read them, hence a concurrent
	 * list.
	 */
	private static final List<String> queries = new CopyOnWriteArrayList<String>();
	private static HttpServer server;
	private static int port;
	private static BugBug midlet;
	private static YopparaiCanvas canvas;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		// Port 0 lets the system pick a port; it is read back so the JAD can use it and a restart
		// can reuse it.
		startServer(0);
		port = server.getAddress().getPort();
		File jad = File.createTempFile("bugbug", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: BugBug, , bugbug.BugBug\nMIDlet-Name: BugBug\n"
					+ "Highscore-URL: http://localhost:" + port + "/highscore\n");
		}
		Rand.seed(7);
		Headless.main(new String[] { "--usesystemclassloader", "bugbug.BugBug",
				"--propertiesjad", jad.getPath() });
		// Polls until the MIDlet exists and has set a displayable, so the casts below succeed.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof BugBug && display().getCurrent() != null);
		midlet = (BugBug) MIDletBridge.getCurrentMIDlet();
		canvas = (YopparaiCanvas) display().getCurrent();
	}

	private static void startServer(int at) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", at), 0);
		server.createContext("/highscore", exchange -> {
			// A query here looks like "score=120".
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = "4242".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The assertion fails after 30 seconds and reports proc and the current displayable to
		// show where play stalled.
		while (!condition.call()) {
			assertTrue("timed out: proc " + YopparaiCanvas.proc + ", current "
					+ display().getCurrent(), System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static void waitForTitle() throws Exception {
		// The title counts as ready only when proc is 0, thread_state is true and the canvas, not
		// an alert, is on screen.
		waitFor(() -> YopparaiCanvas.proc == 0 && YopparaiCanvas.thread_state
				&& display().getCurrent() == canvas);
	}

	private static int field(String name) throws Exception {
		java.lang.reflect.Field f = YopparaiCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		// A null target works only for static fields, so every name passed here must be a static
		// int.
		return f.getInt(null);
	}

	/** Starts a run against the given high score and lets the bug fall to the floor. */
	private static int crash(int highscore) throws Exception {
		waitForTitle();
		// The high score is set before the key press so the end-of-run comparison uses it: 1000000
		// makes the run lose, 0 lets it win.
		midlet.setLocalHighscore(highscore);
		// Queries left over from earlier tests are dropped so only this run's request is checked.
		queries.clear();
		display().keyPressed(Canvas.KEY_NUM5);
		waitFor(() -> YopparaiCanvas.proc == 2);
		return field("score");
	}

	private static String savedHighscore() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BugBug", true);
		try {
			return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void startShowsTheTitleFullScreen() throws Exception {
		waitForTitle();
		assertEquals(0, YopparaiCanvas.proc);
		assertEquals(220, canvas.getHeight());
		// A pause and resume must bring back the same canvas rather than build a new one.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(canvas, display().getCurrent());
	}

	@Test
	public void keyStartsRunAndUpThrustsAgainstGravity() throws Exception {
		waitForTitle();
		midlet.setLocalHighscore(1000000);
		// Maps the UP game action to a key code on this device.
		int up = canvas.getKeyCode(Canvas.UP);
		display().keyPressed(Canvas.KEY_NUM5);
		waitFor(() -> YopparaiCanvas.proc == 1);
		display().keyPressed(up);
		waitFor(() -> field("vy") < 0);
		display().keyReleased(up);
		waitFor(() -> field("vy") > 0);
		assertEquals(1, YopparaiCanvas.proc);
	}

	@Test
	public void runBelowTheHighscoreEndsAndTheNextGameFollows() throws Exception {
		// Read before the run, so a losing run can be shown to leave the store unchanged.
		String saved = savedHighscore();
		crash(1000000);
		waitFor(() -> YopparaiCanvas.proc == 0);
		assertTrue(YopparaiCanvas.thread_state);
		assertEquals(saved, savedHighscore());
		assertTrue(queries.isEmpty());
	}

	@Test
	public void newHighscoreIsSavedSentAndShown() throws Exception {
		int score = crash(0);
		waitFor(() -> display().getCurrent() instanceof Alert);
		Alert alert = (Alert) display().getCurrent();
		assertEquals(String.valueOf(score), savedHighscore());
		assertEquals("score=" + score, queries.get(0));
		assertEquals("Local: " + score + "\nInternet: 4242", alert.getString());
		assertEquals(0, YopparaiCanvas.proc);
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		waitForTitle();
	}

	@Test
	public void unreachableServerIsShownAndTheGameGoesOn() throws Exception {
		// stop(0) closes the server at once, so the MIDlet's connection fails.
		server.stop(0);
		try {
			crash(0);
			waitFor(() -> display().getCurrent() instanceof Alert);
			Alert alert = (Alert) display().getCurrent();
			assertTrue(alert.getString().endsWith("Cannot connect to the high-score server"));
			display().commandAction(Alert.DISMISS_COMMAND, alert);
			waitForTitle();
		} finally {
			// Restarts on the same port, because the JAD's URL was fixed at launch.
			startServer(port);
		}
	}
}
