/*
 * Holds the level's map and rules. loadMap stamps the first street's houses and fixtures into a
 * row-major byte grid and builds one hit box, called a plot, for each house. The callbacks turn
 * hits, deliveries, pickups, crashes and falls into changes to score, papers, lives and timers.
 * GameEngine's tick and flow act on those values. routeOffset and the placement helpers work in
 * map units of 1024 a cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public abstract class GameWorld extends Canvas implements DataSource
{
	// The map: 84 x 56 cells of 1024 units (24 pixels).
	static final int COLUMNS = 84;
	static final int ROWS    = 56;

	// One block of four streets. A route is [0] direction, [1] [2] start and [3] length.
	static final int[][] ROUTES = {{0, 8192, 51200, 40960}, {1, 49152, 10240, 32768},
	                               {2, 81920, 10240, 40960}, {3, 40960, 51200, 32768}};

	// The first street's cells, by progress P and offset O in cells (cell column 7 + P - O, row
	// 50 - P; O 0 is the route's line): code, P, O, cells along, cells across.
	static final byte[] CELLS = {18, 4, 0, 1, 1,   2, 8, -2, 3, 1,   3, 10, 1, 3, 1,   4, 18, 1, 2, 1,
	                             1, 26, 1, 2, 1,   13, 17, 2, 4, 1,   8, 16, -2, 1, 1,   14, 34, -2, 2, 1};

	// Houses along the first street: P, number, deliveries, subscriber flag.
	static final byte[] HOUSES = {6, 4, 1, 0,   14, 8, 2, 0,   22, 12, 1, 0,   30, 16, 1, 1};

	public boolean hintsDisabled;

	public int score;
	public int papers;
	public int lives;

	public int hint      = -1;
	public int hintTicks;
	public int reaction  = -1;
	public int reactionTicks;

	// Ticks until the ride goes on after a crash or fall, and the replay's end.
	public int pendingTicks;
	public boolean replayEnded;

	public Actor player;

	byte[] cells = new byte[COLUMNS * ROWS];
	/**
	 * One plot a house: x0, y0, house number, x1, y1 (both exclusive), deliveries left and the
	 * subscriber flag.
	 */
	int[][] plots = new int[HOUSES.length / 4][];

	/**
	 * All zeros and shared by every miss in tileInfoAt; it has no deliveries, so useTile with n of
	 * 1 or more fails on it.
	 */
	private static final int[] noPlot = new int[7];

	// Lays the map and the plots out afresh from the tables.
	void loadMap()
	{
		// The grid is cleared, then the houses are stamped, then CELLS, so a CELLS entry
		// overwrites any house cell it overlaps.
		for (int i = cells.length; --i >= 0; ) cells[i] = 0;

		for (int i = 0; i < HOUSES.length; i += 4)
		{
			int p = HOUSES[i];
			// The body goes first, with the door and window stamped over it. For P 6 the window
			// lands at column 13, row 42, and the plot covers columns 9-13, rows 42-44.
			stamp(15, p, 2, 3, 3);
			stamp(16, p + 1, 2, 1, 1);
			stamp(17, p + 2, 2, 1, 1);

			plots[i / 4] = new int[] {(p + 3) << 10, (48 - p) << 10, HOUSES[i + 1], (p + 8) << 10,
			                          (51 - p) << 10, HOUSES[i + 2], HOUSES[i + 3]};
		}

		for (int i = 0; i < CELLS.length; i += 5)
		{
			stamp(CELLS[i], CELLS[i + 1], CELLS[i + 2], CELLS[i + 3], CELLS[i + 4]);
		}
	}

	private void stamp(int code, int p, int o, int along, int across)
	{
		for (int i = 0; i < along; i++)
		 for (int j = 0; j < across; j++)
		 {
			// Each step along moves one row up and one column right, and each step across moves
			// one column left.
			cells[(50 - p - i) * COLUMNS + 7 + p + i - o - j] = (byte) code;
		 }
	}

	public int cellAt(int x, int y)
	{
		if (x < 0 || y < 0 || x >= COLUMNS << 10 || y >= ROWS << 10) return 14;

		return cells[(y >> 10) * COLUMNS + (x >> 10)];
	}

	public int[] tileInfoAt(int x, int y)
	{
		for (int i = 0; i < plots.length; i++)
		{
			int[] plot = plots[i];
			if (plot[0] <= x && x < plot[3] && plot[1] <= y && y < plot[4]) return plot;
		}

		return noPlot;
	}

	public boolean useTile(int[] tile, int n)
	{
		// All or nothing: n deliveries are taken only if that many remain, and each is worth 100
		// points.
		if (tile[5] < n) return false;

		tile[5] -= n;
		addScore(100 * n);
		return true;
	}

	public void hitTile(int x, int y, int kind)
	{
		if (kind == 0)
		{
			// a broken window
			cells[(y >> 10) * COLUMNS + (x >> 10)] = 15;
			addScore(50);
		}
		else
		{
			// a flower bed ridden over
			cells[(y >> 10) * COLUMNS + (x >> 10)] = 0;
			addScore(-10);
		}
	}

	public void triggerEvent(Actor actor, int[] tile)
	{
		tile[6] = 0;
		playSound(20, 0);
	}

	// Signed offset across the route's line, positive up (directions 1 and 3) or up-left (0 and
	// 2). A w x h box counts by its edge nearest the line.
	public static int routeOffset(int[] route, int x, int y, int w, int h)
	{
		// For direction 2 with start (1000, 5000), the point (800, 4700) with a 400 x 400 box
		// gives 300 + 200 = 500. The half size is 200, so the result is 300.
		int offset = route[2] - y;
		int size   = h;

		if (route[0] == 0 || route[0] == 2)
		{
			offset += route[1] - x;
			size    = (w + h) / 2;
		}

		size >>= 1;
		if (offset > size)  return offset - size;
		if (offset < -size) return offset + size;
		return 0;
	}

	// Moves the actor just outside the view, on the side it comes from when it travels in dir.
	public static void placeActor(Actor actor, int dir)
	{
		int x = actor.posX;
		int y = actor.posY;

		switch (dir)
		{
			// View pixels become map units by * 1024 / 24, plus one cell past the edge; a view top
			// of 100 gives 215040 / 24 + 1024 = 9984.
			case 0: y = (Sprite.viewY + 110) * 1024 / 24 + 1024; break;
			case 1: x = Sprite.viewX * 1024 / 24 - 1024;         break;
			case 2: y = Sprite.viewY * 1024 / 24 - 1024;         break;
			case 3: x = (Sprite.viewX + 108) * 1024 / 24 + 1024; break;
		}

		actor.moveTo(x, y, false);
	}

	public static void placeOnTile(Actor actor, int[] tile)
	{
		actor.moveTo((tile[0] + tile[3]) / 2, (tile[1] + tile[4]) / 2, false);
	}

	public void addScore(int points)
	{
		score += points;
	}

	public void showReaction(int kind)
	{
		reaction      = kind;
		reactionTicks = 16;
	}

	public void showHint(int id)
	{
		if (hintsDisabled) return;

		hint      = id;
		hintTicks = 32;
	}

	public boolean tryFire()
	{
		if (papers <= 0) return false;

		papers--;
		return true;
	}

	public void pickUp(int subType)
	{
		// Adds 5, 10 or 15 papers for subType 0, 1 or 2, and the bag never holds more than 20.
		papers += 5 * (subType + 1);
		if (papers > 20) papers = 20;
	}

	public boolean collectBonus(int value)
	{
		if (value <= 0) return false;

		addScore(value);
		return true;
	}

	public void collectItem(int subType)
	{
		addScore(50 * (subType + 1));
	}

	public void onCrash(Actor opponent, boolean counts)
	{
		// A crash and a fall both start the 16-tick pause that flow counts down, but a crash costs
		// a life only when it counts.
		if (counts) lives--;
		pendingTicks = 16;
	}

	public void onFall()
	{
		lives--;
		pendingTicks = 16;
	}

	public void runCommand(int command)
	{
		showHint(command);
	}

	public void endReplay()
	{
		replayEnded = true;
	}

	public void setSide(int side)
	{
		player.setRoute(ROUTES[side]);
	}

	public void playSound(int id, int n)
	{
		try
		{
			Manager.playTone(72 + id, 60, 50);
		}
		catch (MediaException e)
		{
			// a device without sound
		}
	}
}
