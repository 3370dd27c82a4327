/*
 * A MIDlet that loads a saved high score on first start, then builds the game canvas and runs it
 * on its own thread. saveHighscore keeps the score as decimal text in record 1 of the "BugBug"
 * record store. checkInetHighscore sends the score by HTTP on a second thread. run() then shows an
 * alert with the local score and the server's reply, and returns to the canvas when the alert is
 * dismissed.
 */
package bugbug;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BugBug extends MIDlet implements Runnable {
	private static final String STORE = "BugBug";

	private YopparaiCanvas canvas;

	private int localHighscore;

	protected void startApp() {
		// startApp runs again after a pause, so the null check keeps a single canvas and game
		// thread and skips reloading on resume.
		if (canvas == null) {
			try {
				// With false, opening fails if the store is absent; that, a missing record 1 or
				// non-numeric text all end with a high score of 0.
				RecordStore rs = RecordStore.openRecordStore(STORE, false);
				localHighscore = Integer.parseInt(new String(rs.getRecord(1)));
				rs.closeRecordStore();
			} catch (Exception e) {
				localHighscore = 0;
			}
			canvas = new YopparaiCanvas(this);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public int getLocalHighscore() {
		return localHighscore;
	}

	public void setLocalHighscore(int score) {
		localHighscore = score;
	}

	public void saveHighscore() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// Written as text, so a score of 1234 becomes the bytes of "1234", which startApp
			// parses back.
			byte[] data = String.valueOf(localHighscore).getBytes();
			// In a new store the first added record gets ID 1, the ID later read and overwritten.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
	}

	// the network is not used from the painting thread
	public void checkInetHighscore() {
		new Thread(this).start();
	}

	public void run() {
		String inet;
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(getAppProperty("Highscore-URL")
					+ "?score=" + localHighscore);
			InputStream in = c.openInputStream();
			StringBuffer sb = new StringBuffer();
			int ch;
			// Each byte becomes one char, which is enough for a reply of ASCII digits.
			while ((ch = in.read()) != -1) {
				sb.append((char) ch);
			}
			in.close();
			inet = "Internet: " + sb.toString().trim();
		} catch (Exception e) {
			inet = "Cannot connect to the high-score server";
		}
		// Closing is done apart from the request so it happens after success and failure alike.
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
		canvas.init();
		// The canvas is the alert's next displayable and comes back when the alert is dismissed.
		Display.getDisplay(this).setCurrent(
				new Alert("HiScore!!", "Local: " + localHighscore + "\n" + inet,
						null, AlertType.INFO), canvas);
	}
}
