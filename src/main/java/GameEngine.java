/*
 * Runs the game on a MIDP canvas. The constructor fills Actor's static sine, cosine, frame and
 * actor tables from the constants here, then starts level 0 with the recorded ride. A thread calls
 * tick about every 62 ms, and paint draws the map cells, the actors and a text HUD. tick turns
 * held keys into Actor calls and lets Actor update everything. It then runs flow, which handles
 * crashes, the replay's end, corners and the next level through beginLevel. tick and paint lock
 * the engine, so a frame is never drawn partway through an update.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameWorld implements Runnable
{
	// Levels on the one map: stage, variant, boss.
	static final int[][] LEVELS = {{0, 0, 0}, {1, 1, 1}};

	// The actors along the first street: type, subType (the id for types 5-7), progress P in
	// cells and offset O in quarter cells from the start of the first route, and a bonus value.
	static final short[] PLACEMENTS = {2, 0, 9, 8, 250,   3, 0, 12, 10, 0,   4, 0, 3, 3, 0,
	                                   8, 0, 11, 2, 0,   8, 1, 27, 2, 0,   5, 23, 15, -4, 0,
	                                   5, 27, 6, 8, 0,   6, 30, 19, 8, 0,   6, 48, 24, 8, 0,
	                                   6, 49, 24, 12, 0,   7, 56, 21, -2, 0,   7, 57, 32, 12, 0,
	                                   6, 40, 31, 8, 0};

	// The recorded ride played at power-on: (tick, command) entries. Bit 0 throws, bits 1-2 are
	// the turn + 1 and bits 3-4 the speed change + 1; 256 shows a hint, 257 ends the ride.
	static final short[] RIDE = {4, 18,   6, 18,   36, 11,   50, 256, 1,   60, 8,   66, 12,   70, 12,
	                             76, 8,   120, 2,   122, 2,   125, 11,   160, 257};

	// The scripted actors: ids, then their data. A header is 0, type, hit width, height and
	// slant, draw offset x and y, frame base, shot script (0: immune), 0, 0, direction.
	static final byte[] ACTOR_IDS = {23, 27, 30, 40, 41, 48, 49, 56, 57, 58};

	/**
	 * Row i belongs to ACTOR_IDS[i]. The constructor files it in Actor.actorData under that id,
	 * and beginLevel takes the header's second byte as the type for placements of types 5 to 7.
	 */
	static final byte[][][] ACTORS = {
		// 23: blocker
		{{0, 5, 12, 6, 0, 10, 14, 0, 1, 0, 0, 0}, {20, 13, 51, 32, 12, 21}, {3, 4},
		 {22, 2, 71, 5, 32, 6, 73}, {22, 3, 71, -5}},
		// 27: sign with a three digit value
		{{0, 5, 0, 0, 0, 8, 12, 4, 0, 0, 0, 0}, {22, 0, 18}},
		// 30: drops from the air, then flies off
		{{0, 6, 8, 6, 0, 8, 14, 16, 1, 0, 0, 0}, {13, 6, 12, 1, 11, 20, 3, 19, 10, 22, 2}, {6, 6},
		 {5}, {5}, {34, 60, 13, 4, 12, 3, 11, 20, 14, 32, 4, 73, 50, 9}, {71, 3, 72}},
		// 40: walker with a helper
		{{0, 6, 6, 8, 0, 6, 14, 16, 1, 0, 0, 0}, {20, 2, 32, 6, 21}, {5, 6}, {7, 8}, {7, 8},
		 {71, 2, 22, 3, 32, 4, 72}, {71, -2, 72},
		 {33, 50, 12, 3, 16, 20, 4, 32, 8, 10, 61, 41, 2, -4, 62, 6, 71, 5, 14, 2, 13, 4, 12, 2, 11,
		  40, 90, 1, 32, 8, 72},
		 {53, 1, 9, 35, 40, 16, 32, 10, 72}, {22, 5, 52, 7}},
		// 41: the walker's helper
		{{0, 6, 4, 4, 0, 4, 8, 16, 1, 0, 0, 0}, {20, 5, 12, 2, 50, 8, 13, 1}, {5, 5}, {5}, {5},
		 {71, 1, 72}, {11, 32, 12, 10, 38, 10, 39, 10, 35, 100, 17, 5, -5, 32, 4, 72}},
		// 48 and 49: partners, 48 hands its script to 49
		{{0, 6, 6, 8, 0, 6, 14, 16, 1, 0, 0, 0},
		 {20, 15, 32, 8, 90, 0, 12, 2, 13, 5, 11, 32, 24, 10, 71, 3, 72}, {6, 6}, {5}, {5},
		 {41, 0, 15, 2, 12, 1, 11, 32, 10, 10, 70}, {71, 2, 72}},
		{{0, 6, 6, 8, 0, 6, 14, 16, 1, 0, 0, 0}, {20, 16, 32, 40}, {6, 6}, {5}, {5},
		 {36, 13, 7, 12, 2, 11, 32, 12, 10}, {71, 2, 72}},
		// 56: vehicle along the street
		{{0, 7, 12, 10, 0, 10, 18, 32, 6, 0, 0, 0}, {0},
		 {12, 4, 11, 20, 17, 37, 74, 12, 15, 11, 32, 40, 73, 72}, {12, 4, 11, 20, 17, 32, 60, 73, 72},
		 {10}, {4, 4}, {80, 3, 10, 71, 10, 32, 16, 72}},
		// 57: vehicle crossing the street, 58: the one it brings along (shots pass it)
		{{0, 7, 12, 10, 0, 10, 18, 32, 6, 0, 0, 1}, {0}, {12, 4, 11}, {12, 4, 11},
		 {12, 10, 11, 20, 17, 60, 58, 32, 30, 73, 50, 7}, {4, 7}, {71, 10, 10, 22, 1, 32, 10, 72},
		 {12, 14, 11, 20, 17, 32, 40, 73, 72}},
		{{0, 7, 12, 10, 0, 10, 18, 32, 0, 0, 0, 1}, {0}, {12, 10, 11}, {12, 10, 11},
		 {12, 10, 11, 20, 17, 32, 30, 73, 72}, {4, 4}}
	};

	// Bonus objects: 0 a ramp, 1 a hole.
	static final byte[][][] BONUSES = {{{0, 8, 16, 4, 0, 8, 6, 80, 0, 0, 0, 0}},
	                                   {{0, 8, 16, 4, 0, 8, 6, 96, 0, 0, 0, 0}}};

	// The player's five layers (width, height, x, y) and the actor strip's cells (width, height);
	// actors.bin holds plain pictures of these sizes.
	static final byte[] LAYERS = {14, 22, 0, 0,   8, 8, 3, 14,   8, 8, 3, 14,   6, 6, 8, 4,   8, 4, 8, 2};
	static final byte[] STRIP  = {10, 10,   6, 6,   10, 10,   10, 10,   12, 8,   16, 16,   10, 16,
	                              18, 14,   16, 8,   16, 8,   10, 10};

	/**
	 * Indexed by map cell code. The 14 that cellAt returns off the map paints as 0x404040, and 15,
	 * which hitTile leaves for a broken window, paints as 0xc08040.
	 */
	static final int[] CELL_COLOURS = {0x707070, 0x909090, 0x909090, 0x909090, 0x909090, 0x606080,
	                                   0x606080, 0x606080, 0, 0, 0, 0, 0, 0x8b5a2b, 0x404040, 0xc08040,
	                                   0x603010, 0x80c0ff, 0xe04080, 0};

	/**
	 * Index i is bit 1 << i of keys: bits 0-3 go to Actor.applyDirection(i) and bit 4 is fire.
	 */
	private static final int[] ACTIONS = {UP, DOWN, LEFT, RIGHT, FIRE};

	private DataInputStream pack;
	/**
	 * run loops only while this field points at its own thread, so clearing or replacing it ends
	 * that loop.
	 */
	private Thread thread;

	public boolean paused;
	public int level;
	public boolean chasing;
	/**
	 * The side whose corner approach has run, so it runs once a street; the -1 set by beginLevel
	 * matches no side.
	 */
	private int cornerSide;
	private int keys;

	public GameEngine()
	{
		// 72 steps of 5 degrees, scaled by 64 and rounded half up: index 18 (90 degrees) gives sin
		// 64 and cos 0, and index 36 gives cos -64.
		Actor.sinTable = new byte[72];
		Actor.cosTable = new byte[72];
		for (int i = 0; i < 72; i++)
		{
			double angle = Math.toRadians(i * 5);
			Actor.sinTable[i] = (byte) Math.floor(64 * Math.sin(angle) + 0.5);
			Actor.cosTable[i] = (byte) Math.floor(64 * Math.cos(angle) + 0.5);
		}

		// The five player layers use one size and offset for all 22 frames, with clip origin 0;
		// layer 0 packs 14 << 7 | 22 = 1814 with offsets 0, 0.
		for (int set = 0; set < 5; set++)
		{
			FrameTable table = new FrameTable();
			table.packed   = new int[22];
			table.offsetsX = new byte[22];
			table.offsetsY = new byte[22];
			for (int i = 0; i < 22; i++)
			{
				table.packed[i]   = LAYERS[set * 4] << 7 | LAYERS[set * 4 + 1];
				table.offsetsX[i] = LAYERS[set * 4 + 2];
				table.offsetsY[i] = LAYERS[set * 4 + 3];
			}
			Actor.frameSets[set] = table;
		}

		// Packs each of the 256 actor frames by FrameTable's bit layout, with clip x = cell * 24
		// and clip y 0; odd frames are one pixel shorter. Frame 7 is cell 1, so it packs 24 << 23
		// | 6 << 7 | 5.
		Actor.defaultFrameSet = new FrameTable();
		Actor.defaultFrameSet.packed = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int cell = stripCell(i);
			Actor.defaultFrameSet.packed[i] = cell * 24 << 23 | STRIP[cell * 2] << 7 | STRIP[cell * 2 + 1] - (i & 1);
		}

		for (int i = 0; i < ACTOR_IDS.length; i++) Actor.actorData[ACTOR_IDS[i]] = ACTORS[i];
		Actor.bonusData = BONUSES;
		Actor.mapWidth  = COLUMNS << 10;
		Actor.mapHeight = ROWS << 10;

		Actor.initialize(this);
		Actor.loadSprites(0);
		beginLevel(0, true);
	}

	// The strip cell of an actor frame, by the frame bases Actor gives each type.
	private static int stripCell(int frame)
	{
		// Frames 0-5 use cell 0 and 6-8 use cell 1. BONUSES' frame bases 80 and 96 land in cells 8
		// and 9, and frames 72-79 and those above 111 fall back to cell 5.
		if (frame < 9)  return frame < 6 ? 0 : 1;
		// bonuses and items: odd frames stand, even ones are taken
		if (frame < 21) return (frame & 1) == 0 ? 10 : frame < 13 ? 2 : 3;
		if (frame < 24) return 4;
		if (frame >= 80 && frame < 112) return frame < 96 ? 8 : 9;
		return frame < 40 ? 5 : frame < 56 ? 6 : frame < 72 ? 7 : 5;
	}

	public static void freeMemory()
	{
		System.gc();
	}

	public void openPack(String name)
	{
		pack = new DataInputStream(getClass().getResourceAsStream(name));
	}

	public byte[] readBytes()
	{
		try
		{
			// An entry is a four-byte big-endian length followed by that many bytes. A pack that
			// ends early raises EOFException, which comes back as a RuntimeException that carries
			// only its text.
			byte[] bytes = new byte[pack.readInt()];
			pack.readFully(bytes);
			return bytes;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void closePack()
	{
		try
		{
			pack.close();
		}
		catch (IOException e)
		{
		}
		pack = null;
	}

	// Starts a level: the map afresh, its actors placed and the player at the start.
	void beginLevel(int index, boolean replay)
	{
		// index must be a row of LEVELS. The score is left alone, so callers that restart clear it
		// first, while a move to the next level keeps it.
		int[] next = LEVELS[index];
		level = index;
		Actor.setLevel(next[0], next[1], next[2] != 0);
		player = Actor.resetPlayer();
		if (replay) Actor.setReplay(RIDE);

		loadMap();
		lives        = 3;
		papers       = 10;
		pendingTicks = 0;
		replayEnded  = false;
		chasing      = false;
		cornerSide   = -1;

		// Five shorts for each actor. For {5, 23, 15, -4, 0} the type is byte 1 of actor 23's
		// header, which is 5. x is 8192 + 15360 + 1024 = 24576 and y is 51200 - 15360 = 35840, a
		// route offset of -4 * 256 = -1024.
		for (int i = 0; i < PLACEMENTS.length; i += 5)
		{
			Actor actor = Actor.allocActor();
			int type = PLACEMENTS[i];
			int id   = PLACEMENTS[i + 1];
			actor.setType(type >= 5 && type <= 7 ? Actor.actorHeader(id)[1] : type, id);
			actor.setRoute(ROUTES[0]);
			actor.moveTo(ROUTES[0][1] + (PLACEMENTS[i + 2] << 10) - (PLACEMENTS[i + 3] << 8),
			             ROUTES[0][2] - (PLACEMENTS[i + 2] << 10), true);
			if (PLACEMENTS[i + 4] > 0) actor.bonusValue = PLACEMENTS[i + 4];
		}

		player.moveTo(ROUTES[0][1] + 1024, ROUTES[0][2] - 1024, false);
		setSide(0);
		Actor.startLevel(0);
	}

	synchronized void tick()
	{
		// While paused, held keys are ignored and flow is skipped. Actor still gets its update
		// calls with the flag, and the hint and reaction timers still count down.
		if (!paused)
		{
			for (int i = 0; i < 4; i++)
			{
				if ((keys & 1 << i) != 0) Actor.applyDirection(i);
			}
			if ((keys & 16) != 0) Actor.firePressed = true;
		}

		Actor.updateAll(paused);
		Actor.updateActors(paused, chasing);
		if (!paused) flow();

		Sprite.viewX = player.pixelX - 54;
		Sprite.viewY = player.pixelY - 55;

		// Hints last 32 ticks and reactions 16, about 2 s and 1 s at 62 ms a tick, and then go
		// back to -1.
		if (hintTicks > 0 && --hintTicks == 0) hint = -1;
		if (reactionTicks > 0 && --reactionTicks == 0) reaction = -1;
	}

	// Replay end, crash and fall, corners and the level's end.
	private void flow()
	{
		if (replayEnded)
		{
			score = 0;
			beginLevel(level, false);
			return;
		}

		// After onCrash or onFall sets 16, the next 15 calls only count down. The 16th call goes
		// on in that same tick, either restarting or resuming the ride.
		if (pendingTicks > 0)
		{
			if (--pendingTicks > 0) return;

			if (lives <= 0)
			{
				score = 0;
				beginLevel(level, false);
				return;
			}

			Actor.cullActors();
			player.stepAlongRoute(player.routeProgress());
			Actor.startLevel(Actor.side);
			if (chasing) Actor.startChase(LEVELS[level][2] != 0);
			return;
		}

		// turning a corner
		if (player.route == null) return;

		int progress = player.routeProgress();
		int length   = player.route[3];

		if (chasing)
		{
			// In the chase, the level ends once the speed equals the limit. The index wraps from
			// the last level back to 0.
			if (Actor.speed == Actor.speedLimit) beginLevel((level + 1) % LEVELS.length, false);
		}
		else if (Actor.side == 3)
		{
			if (progress >= length - 2000)
			{
				Actor.startChase(LEVELS[level][2] != 0);
				chasing = true;
			}
		}
		else if (progress >= length)
		{
			Actor.changeSide((Actor.side + 1) & 3);
		}
		else if (progress >= length - 2000 && cornerSide != Actor.side)
		{
			// Runs once a street, from 2000 units before its end. On the first route, of length
			// 40960, that is progress 38960.
			Actor.approachCorner();
			cornerSide = Actor.side;
		}
	}

	public void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	public void stop()
	{
		Thread running = thread;
		thread = null;
		if (running == null) return;

		try
		{
			running.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	public void run()
	{
		while (thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();

			// Each tick aims at 62 ms. Time spent in tick and the repaint request comes off the
			// sleep, and a slow frame starts the next one at once.
			long wait = 62 - (System.currentTimeMillis() - start);
			if (wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	protected void hideNotify()
	{
		paused = true;
	}

	protected void showNotify()
	{
		paused = false;
	}

	protected void keyPressed(int keyCode)
	{
		keys |= actionBit(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		keys &= ~actionBit(keyCode);
	}

	private int actionBit(int keyCode)
	{
		int action = getGameAction(keyCode);
		for (int i = 0; i < ACTIONS.length; i++)
		{
			if (ACTIONS[i] == action) return 1 << i;
		}
		return 0;
	}

	protected synchronized void paint(Graphics g)
	{
		int width = getWidth();
		g.setClip(0, 0, width, getHeight());
		g.setColor(0);
		g.fillRect(0, 0, width, getHeight());

		// the view: cells as plain blocks, then the actors
		int left = (width - 108) / 2 - Sprite.viewX;
		int top  = 4 - Sprite.viewY;
		g.translate(left, top);
		g.setClip(Sprite.viewX, Sprite.viewY, 108, 110);
		// Draws every 24-pixel cell that touches the view. col << 10 turns a cell index into map
		// units, so cells past the map edge come back as 14.
		for (int row = Sprite.viewY / 24; row <= (Sprite.viewY + 110) / 24; row++)
		 for (int col = Sprite.viewX / 24; col <= (Sprite.viewX + 108) / 24; col++)
		 {
			g.setColor(CELL_COLOURS[cellAt(col << 10, row << 10)]);
			g.fillRect(col * 24, row * 24, 24, 24);
		 }
		Actor.drawAll(g);
		g.translate(-left, -top);

		// Sprites set their own clips, so what they drew beside the view is covered.
		left += Sprite.viewX;
		// left now holds the view's screen x. The fills cover the areas left of it, right of left
		// + 108, above y 4 and below y 114.
		g.setClip(0, 0, width, getHeight());
		g.setColor(0);
		g.fillRect(0, 0, left, getHeight());
		g.fillRect(left + 108, 0, width, getHeight());
		g.fillRect(0, 0, width, 4);
		g.fillRect(0, 114, width, getHeight());

		// the HUD
		g.setColor(0xffffff);
		g.drawString("Score " + score + "  Papers " + papers, 2, 118, Graphics.TOP | Graphics.LEFT);
		g.drawString("Lives " + lives + "  Speed " + Actor.speed, 2, 134, Graphics.TOP | Graphics.LEFT);
		if (hint >= 0) g.drawString("hint " + hint, 2, 150, Graphics.TOP | Graphics.LEFT);
		if (reaction >= 0) g.drawString(reaction == 0 ? "Good!" : "Bad!", 2, 166, Graphics.TOP | Graphics.LEFT);
	}
}
