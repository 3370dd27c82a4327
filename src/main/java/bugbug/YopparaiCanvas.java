/*
 * A full-screen tunnel-flying game: run ticks every 80 ms, calling move for physics and repaint,
 * whose paint switches on proc between title (0), play (1) and game over (2). The tunnel is kept
 * as ring arrays of top and bottom edges over 51 columns, drawn 2 px per column into two
 * off-screen images that are shown side by side and swapped whenever the scroll offset wraps.
 * Obstacles live in a fixed pool of slots reused in turn. Key handlers change proc and thrust.
 * After a game over, init restarts play; a new highscore instead hands the score to BugBug and
 * stops the loop.
 */
package bugbug;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class YopparaiCanvas extends Canvas implements Runnable {
	private BugBug bug;

	private Form form;

	private static String text;

	/**
	 * Bug's vertical position; its sprite is drawn at y + 10, and vy is added each tick, with
	 * positive values moving down.
	 */
	private static int y;

	private static int vy;

	/**
	 * Game phase read by paint and the key handlers: 0 title, 1 playing, 2 game over.
	 */
	public static int proc;

	private static int thrust;

	private static Graphics g;

	public static int mode;

	/**
	 * Scroll offset in columns, 0..50; when it wraps to 0 the two background images trade places.
	 */
	private static int scroll;

	/**
	 * Column used for collision; init sets it 35 columns behind j, and both advance together.
	 */
	private static int i;

	/**
	 * Column generated this frame; it always equals scroll - 1 mod 51.
	 */
	private static int j;

	/**
	 * Running step for the top edge, nudged by slope and held near ±(3 + (level % 20) / 4).
	 */
	private static int temp;

	// height of the tunnel opening
	private static int gap;

	private static int columns = 51;

	private static int index;

	private static int frame;

	/**
	 * Top edge per column, before the +10 drawing offset; bb holds the bottom edge, always tb +
	 * gap at generation time.
	 */
	private static int[] tb = new int[columns];

	private static int[] bb = new int[columns];

	/**
	 * When false, run skips move and repaint and keyPressed ignores input.
	 */
	public static boolean thread_state;

	private static int slope;

	private static int kan2;

	private static int kan;

	private static int push;

	private static int yopparai;

	private static int okikae;

	/**
	 * Rises once every 7 points; level % 20 selects the widening (0..9) or narrowing (10..19)
	 * phase.
	 */
	private static int level;

	private static int score;

	/**
	 * Selects which image is on the left: with 0, img_bb is on the left and new columns go into
	 * img_cc; with 1 it is the other way round.
	 */
	private static int buf;

	private static int k;

	private static int count;

	/**
	 * Pool size; obj holds each slot's type (0 inactive, 1 static, 2 falling, 3 faster left, 4
	 * moving right), ojx its column and ojk its y.
	 */
	private static int OBJECT = 30;

	private static int[] obj = new int[OBJECT];

	private static int[] ojx = new int[OBJECT];

	private static int[] ojk = new int[OBJECT];

	private static int object;

	private static Image[] img_b = new Image[10];

	private static Image[] img_c = new Image[10];

	private static Image img_bb;

	private static Image img_cc;

	private static Graphics g_b;

	private static Graphics g_c;

	private boolean newHighscore = false;

	/**
	 * Ten images loaded as /bugbug/0.png to 9.png; 0 to 2 are bug poses, 3 the obstacle, 6 and 7
	 * background strips, 8 and 9 the title.
	 */
	private static Image[] img = new Image[10];

	private static Image[] img0 = new Image[10];

	/**
	 * init runs before g_b and g_c are created, so on first construction its drawing ends in its
	 * catch; the buffers are therefore created and painted here afterwards.
	 */
	public YopparaiCanvas(BugBug bug) {
		this.bug = bug;
		// the game draws on the whole screen
		setFullScreenMode(true);

		try {
			for (index = 0; index < 10; index++) {
				img[index] = Image.createImage("/bugbug/" + index + ".png");
				img0[index] = Image.createImage(img[index].getWidth(),
						img[index].getHeight());
			}
		} catch (Exception ex) {
			System.out.println("Exception: " + ex);
		}

		this.init();
		try {
			// Buffers are one pixel wider than the screen so that column 50's line at x = 101
			// still lands inside them on a screen about 101 px wide.
			img_bb = Image.createImage(getWidth() + 1, getHeight());
			img_cc = Image.createImage(getWidth() + 1, getHeight());
			g_b = img_bb.getGraphics();
			g_c = img_cc.getGraphics();

			// Each buffer gets img[6] tiled twice across the top and img[7] tiled twice starting 6
			// px below it.
			g_c.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
			g_c.drawImage(img[6], img[6].getWidth(), 0, Graphics.LEFT
					| Graphics.TOP);
			g_b.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
			g_b.drawImage(img[6], img[6].getWidth(), 0, Graphics.LEFT
					| Graphics.TOP);
			g_c.drawImage(img[7], 0, img[6].getHeight() + 6, Graphics.LEFT
					| Graphics.TOP);
			g_c.drawImage(img[7], img[6].getWidth(),
					img[6].getHeight() + 6, Graphics.LEFT
							| Graphics.TOP);
			g_b.drawImage(img[7], 0, img[6].getHeight() + 6, Graphics.LEFT
					| Graphics.TOP);
			g_b.drawImage(img[7], img[6].getWidth(),
					img[6].getHeight() + 6, Graphics.LEFT
							| Graphics.TOP);
			g_c.setColor(0);
			// With gap 65 this fills y 19..73 black, the opening of the starting flat tunnel.
			g_c.fillRect(0, ((75 - gap) / 2) + 4 + 10, this.getWidth(), gap - 10);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}

	}

	/**
	 * Resets a game; called by the constructor and after a game over without a new highscore.
	 */
	public void init() {
		newHighscore = false;
		System.gc();
		mode = 0;
		text = "";
		proc = 0;
		vy = 0;
		y = 20;
		thrust = 0;
		kan2 = 0;
		kan = 0;
		push = 0;
		score = 0;
		level = 1;
		buf = 1;
		scroll = 0;
		// With i = 15 and j = 50 the first tick moves j to 0 and scroll to 1.
		i = 15;
		j = 50;
		gap = 65;
		try {
			g_c.setColor(255, 255, 255);
			g_c.fillRect(0, 0, this.getWidth() + 1, this.getHeight());
			g_b.setColor(255, 255, 255);
			g_b.fillRect(0, 0, this.getWidth() + 1, this.getHeight());
			g_c.setColor(0);
			g_c.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
			g_c.drawImage(img[6], img[6].getWidth(), 0, Graphics.LEFT
					| Graphics.TOP);
			g_b.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
			g_b.drawImage(img[6], img[6].getWidth(), 0, Graphics.LEFT
					| Graphics.TOP);
			g_c.drawImage(img[7], 0, img[6].getHeight() + 6, Graphics.LEFT
					| Graphics.TOP);
			g_c.drawImage(img[7], img[6].getWidth(),
					img[6].getHeight() + 6, Graphics.LEFT
							| Graphics.TOP);
			g_b.drawImage(img[7], 0, img[6].getHeight() + 6, Graphics.LEFT
					| Graphics.TOP);
			g_b.drawImage(img[7], img[6].getWidth(),
					img[6].getHeight() + 6, Graphics.LEFT
							| Graphics.TOP);
			g_c.fillRect(0, ((75 - gap) / 2) + 4 + 10, this.getWidth(),
					gap - 10);
		} catch (Exception e) {
		}
		// Flat start: with gap 65 every column gets top 9 and bottom 74.
		for (index = 0; index < columns; index++) {
			tb[index] = ((75 - gap) / 2) + 4;
			bb[index] = tb[index] + gap;
		}
		temp = 0;
		for (index = 0; index < OBJECT; index++) {
			obj[index] = 0;
		}
		thread_state = true;
	}

	public void keyReleased(int keyCode) {
		if (proc == 1) {
			if (this.getGameAction(keyCode) == Canvas.UP) {
				thrust = 0;
			}
		}
	}

	/**
	 * Any key leaves the title screen; during play only UP counts, setting thrust.
	 */
	public void keyPressed(int keyCode) {
		if (thread_state) {
			if (proc == 0) {
				proc = 1;
				push = 0;
			} else if (proc == 1) {
				if (this.getGameAction(keyCode) == Canvas.UP) {
					thrust = 1;
				}
			}
		}
	}

	/**
	 * Held UP repeats through keyPressed, keeping thrust set.
	 */
	public void keyRepeated(int keyCode) {
		if (proc == 1) {
			if (this.getGameAction(keyCode) == Canvas.UP) {
				this.keyPressed(keyCode);
			}
		}
	}

	/**
	 * Each tick adds vy to y, then adds 1 for gravity, or -1 net while thrusting; from vy = 0 a
	 * thrusting tick leaves y unchanged and sets vy to -1.
	 */
	public void move() {
		if (proc == 1) {
			y = y + vy;
			if (thrust != 0) {
				vy = vy - 2;
			}
			vy++;
		}
	}

	public void paint(Graphics g) {
		switch (proc) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			g.drawImage(img[8], this.getWidth() / 2, 15, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(img[9], this.getWidth() / 2, 60, Graphics.TOP
					| Graphics.HCENTER);

			g.setColor(0);
			break;
		case 1:
			// The three column indices advance together, one 2-px column per frame.
			scroll = (scroll + 1) % columns;
			i = (i + 1) % columns;
			j = (j + 1) % columns;

			// CLEAR THE NEXT BACKGROUND BUFFER
			if (scroll == 0) {
				buf = (buf + 1) % 2;
				if (buf == 0) {
					g_c.setColor(255, 255, 255);
					g_c.fillRect(0, 0, this.getWidth() + 1, this.getHeight());
					g_c.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
					g_c.drawImage(img[6], img[6].getWidth(), 0,
							Graphics.LEFT | Graphics.TOP);
					g_c.drawImage(img[7], 0, img[6].getHeight() + 6,
							Graphics.LEFT | Graphics.TOP);
					g_c.drawImage(img[7], img[6].getWidth(),
							img[6].getHeight() + 6, Graphics.LEFT
									| Graphics.TOP);
				} else {
					g_b.setColor(255, 255, 255);
					g_b.fillRect(0, 0, this.getWidth() + 1, this.getHeight());
					g_b.drawImage(img[6], 0, 0, Graphics.LEFT | Graphics.TOP);
					g_b.drawImage(img[6], img[6].getWidth(), 0,
							Graphics.LEFT | Graphics.TOP);
					g_b.drawImage(img[7], 0, img[6].getHeight() + 6,
							Graphics.LEFT | Graphics.TOP);
					g_b.drawImage(img[7], img[6].getWidth(),
							img[6].getHeight() + 6, Graphics.LEFT
									| Graphics.TOP);
				}
			}
			// GENERATE TUNNEL TERRAIN
			slope = Rand.rand() % 5;
			slope = slope - (tb[(j-1+columns)%columns]/((75-gap)/5));
			temp += slope;

			// Bound runs from 3 at level % 20 = 0 to 7 at 19; temp moves back by at most one per
			// frame.
			if (temp > 3 + (level % 20) / 4) {
				temp--;
			} else if (temp < -3 - (level % 20) / 4) {
				temp++;
			}
			// Once the top edge leaves 0..75-gap the step is turned back toward the range.
			if (tb[(j-1+columns)%columns] < 0) {
				temp = Math.abs(temp);
			} else if (tb[(j-1+columns)%columns] > 75 - gap) {
				temp = 0 - Math.abs(temp);
			}

			tb[j] = tb[(j-1+columns)%columns] + temp/2;
			bb[j] = tb[j] + gap;
			// At a wrap j is 50, and the per-column drawing below skips scroll 0, so column 50 is
			// drawn at x = width - 1 instead.
			if (scroll == 0) {
				if (buf == 0) {
					g_b.drawLine(this.getWidth() - 1, tb[50] + 10,
							this.getWidth() - 1, bb[50]);
				} else {
					g_c.drawLine(this.getWidth() - 1, tb[50] + 10,
							this.getWidth() - 1, bb[50]);
				}
			}
			g_c.setColor(0);
			g_b.setColor(0);
			// Each column is a vertical line at x = 2j + 1, plus a line at x = 2j averaging it
			// with the previous column to smooth the edges.
			if (buf == 0) {
				if (scroll != 0) {
					g_c.drawLine(2 * j + 1,
							tb[j % columns] + 10, 2 * j + 1,
							bb[j % columns]);
					g_c.drawLine(
							2 * j,
							(tb[j % columns] + tb[(j+(columns-1))
									% columns]) / 2 + 10,
							2 * j,
							(bb[j % columns] + bb[(j+(columns-1))
									% columns]) / 2);
				}
			} else {
				if (scroll != 0) {
					g_b.drawLine(2 * j + 1,
							tb[j % columns] + 10, 2 * j + 1,
							bb[j % columns]);
					g_b.drawLine(
							2 * j,
							(tb[j % columns] + tb[(j+(columns-1))
									% columns]) / 2 + 10,
							2 * j,
							(bb[j % columns] + bb[(j+(columns-1))
									% columns]) / 2);
				}
			}
			// Both buffers slide left 2 px per column, the second starting one screen width after
			// the first.
			if (buf == 0) {
				g.drawImage(img_bb, -scroll * 2, 0, Graphics.LEFT
						| Graphics.TOP);
				g.drawImage(img_cc, this.getWidth() - scroll * 2, 0,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(img_cc, -scroll * 2, 0, Graphics.LEFT
						| Graphics.TOP);
				g.drawImage(img_bb, this.getWidth() - scroll * 2, 0,
						Graphics.LEFT | Graphics.TOP);
			}
			// Pose follows velocity: rising fast, near level, or falling.
			if (vy < -2) {
				g.drawImage(img[0], 30, y + 10, Graphics.LEFT | Graphics.TOP);
			} else if (-2 <= vy && vy <= 2) {
				g.drawImage(img[1], 30, y + 10, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(img[2], 30, y + 10, Graphics.LEFT | Graphics.TOP);
			}

			// 障害物
			for (index = 0; index < OBJECT; index++) {
				// Converts the obstacle's column to a screen position relative to scroll, 2 px per
				// column.
				if (obj[index] >= 1)
					g.drawImage(img[3], ((columns - scroll + ojx[index]) % columns) * 2,
							ojk[index] + frame * 6, Graphics.LEFT
									| Graphics.TOP);
			}

			// CHECK HIT
			if ( (y + 8 < tb[i]) || (bb[i] < y + 14)) {
				g.drawString("Game Over!", this.getWidth() / 2, this.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
				proc = 2;
			}
			for (index = 0; index < OBJECT; index++) {
				// Hit if the obstacle is within columns i..i+3 and within the vertical overlap
				// window around y + 10.
				if (obj[index] >= 1 && i <= ojx[index]
						&& ojx[index] <= i + 3
						&& ojk[index] - 10 < y + 10
						&& y + 10 < ojk[index] + 7) {
					g.drawString("Game Over!", this.getWidth() / 2,
							this.getHeight() / 2, Graphics.TOP
									| Graphics.HCENTER);
					proc = 2;
				}
			}

			// During play the level is shown halved; the game-over screen shows it unhalved.
			g.drawString("S " + score + " L " + level / 2, 0, 0, Graphics.LEFT
					| Graphics.TOP);
			// MAKE TARGET
			if (count % 23 - (level / 20) % 6 * 2 == 0) {
				// The type is rerolled only when level % 20 is 1..10; otherwise the slot keeps its
				// old type. A negative Rand result can give a type of 0 or below, which stays
				// inactive.
				if(0 < level%20 && level%20 <= 10){
					obj[object] = Rand.rand() % (level/20+1) % 4 + 1;
				}
				// Types up to 3 enter at the new column j on the right; type 4 enters at the left
				// edge.
				if(obj[object] <= 3){
					ojx[object] = j;
				}else if(obj[object] == 4){
					ojx[object] = scroll;
				}
				// Height 10..64 for a non-negative Rand result; a negative one can reach -44.
				ojk[object] = Rand.rand() % 55 + 10;
				if (object < OBJECT - 1) {
					object++;
				} else {
					object = 0;
				}
			}

			// MOVE AND REMOVE OBSTACLES
			for (index = 0; index < OBJECT; index++) {
				// Types 1 to 3 are dropped on reaching the left edge column; type 4 is dropped on
				// reaching j or j - 1 on the right.
				if (((1 <= obj[index] && obj[index] <= 3) && ojx[index] == scroll)
						|| (obj[index] == 4 && (ojx[index] == j || ojx[index] == j - 1))) {
					obj[index] = 0;
				}
				// Type 2 falls 2 px per frame and wraps at 80; type 3 moves one extra column left;
				// type 4 moves two columns right.
				if (obj[index] == 2) {
					ojk[index] = (ojk[index] + 2) % 80;
				}else if(obj[index] == 3){
					ojx[index] = (ojx[index] - 1 + columns) % columns;
				}else if(obj[index] == 4){
					ojx[index] = (ojx[index] + 2) % columns;
				}
			}
			count++;
			score++;
			// Score rises by one per frame, so the level rises every 7 frames.
			if (score % 7 == 0) {
				level++;
			}
			// gap changes by 1 per frame, narrowing toward 35 during phase 10..19 and widening
			// back toward 65 during phase 0..9.
			if ((level % 20) > 9 && gap > 35) {
				gap -= 1;
			} else if ((level % 20) <= 9 && gap < 65) {
				gap += 1;
			}

			g.setColor(0x01);
			g.drawString(text, 10, 10, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			// Compared against BugBug's stored local highscore on every game-over frame.
			newHighscore = score > bug.getLocalHighscore();
			g.setColor(255, 255, 255);
			
			// Five random white lines from near the bug's position give a burst effect each frame.
			for (index = 0; index < 5; index++) {
				g.drawLine(34,  (y + 10) + 4, 34
						+ Rand.rand() % 150 - 75, ( (y + 10) + 4)
						+ Rand.rand() % 150 - 75);
			}
			g.drawString("S " + score + " L " + level, 0, 0, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("Game Over!", this.getWidth() / 2, this.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
			if (newHighscore) {
				g.drawString("HiScore!!", this.getWidth() / 2,
						this.getHeight() / 2, Graphics.BOTTOM
								| Graphics.HCENTER);
			}
			kan2++;
			// After 31 game-over frames, at least about 2.5 s at the 80 ms sleep, the game either
			// restarts or, for a new highscore, stops the loop and passes the score to BugBug to
			// store, save and check online.
			if (kan2 > 30) {
				if (newHighscore) {
					thread_state = false;
					bug.setLocalHighscore(score);
					bug.saveHighscore();
					bug.checkInetHighscore();
				} else
					this.init();
			}
			break;
		}

	}

	/**
	 * Loops for the life of the thread, about 12 ticks a second; an interrupt only cuts one sleep
	 * short.
	 */
	public void run() {
		while (true) {
			if (thread_state) {
				this.move();
				this.repaint();
			}
			try {
				Thread.yield();
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}
}
