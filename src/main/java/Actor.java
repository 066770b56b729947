/*
 * Pooled game actors and the single player avatar, with the per-frame logic that moves them, runs
 * their byte-code scripts, tests collisions and builds a sorted draw list. initialize fills the
 * 400-slot pool and starts the animation tracks; resetPlayer, setLevel, loadSprites and startLevel
 * then prepare a run. Each frame updateAll clears the draw list and ticks the player, which steers
 * along a ring of 22 heading entries and probes world cells through GameWorld; updateActors ticks
 * every pooled actor and cullActors drops flagged ones, each removal swapping the dead actor past
 * the end of the live range. Ticks that end visible insert their actor into the list that drawAll
 * walks, so insertions made before updateAll in a frame are lost when it resets the list head.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
  public static final int[] spriteIds = {24,25};
  
  /**
   * First sprite frame for each low actor type 0 to 4; setType copies the entry into spriteBase,
   * and frame or the track step is added to it when drawing.
   */
  private static byte[] baseFrames = {0,6,9,13,21};
  /**
   * Draw offsets in tile units, indexed by type and then subType for types below 5, together with
   * heights below; moveTo adds them shifted left by 5 when placing with an offset, and tick and
   * drawAll scale them by 24/32 before subtracting them from the pixel position.
   */
  private static byte[][] widths = {{8,8,10,8,16,16,16} , {5} , {4,12} , {10,10,5,4} , {6,6,6}};
  private static byte[][] heights = {{8,18,10,16,20,20,20} , {5} , {15,16} , {21,21,14,14} , {14,14,14}};
  /**
   * Hit box width, height and slant in tile units, indexed by type for types below 5 other than 3;
   * findTarget shifts them left by 5. Type 3 uses the small tables below, indexed by subType
   * instead.
   */
  private static byte[] hitWidths = {0,0,5,0,11};
  private static byte[] hitHeights = {0,0,5,0,0};
  private static byte[] hitOffsets = {0,0,0,0,7};
  private static byte[] smallWidths = {21,11,11,5};
  private static byte[] smallHeights = {3,0,2,0};
  private static byte[] smallOffsets = {0,8,0,6};

	/**
	 * Ring tables indexed by ringPos plus ringOffset, one entry per ringAngles entry. Subtracting
	 * pathOffX and adding pathX turns the player's position into the front point testCell probes
	 * at depth 0; shadowX and shadowY are pixel offsets taken off when drawing the player in play.
	 */
	private static byte[] pathX = {11,13,17,20,22,23,25,27,25,24,19,17,14,10,8,6,3,3,0,2,3,9};
	private static byte[] pathY = {21,20,21,22,23,26,27,32,33,35,34,35,35,35,34,33,33,33,32,29,27,22};
	private static byte[] pathOffX = {17,14,12,10,8,6,6,5,5,6,10,11,14,16,19,20,20,22,23,22,21,19};
	private static byte[] pathOffY = {35,35,35,35,35,34,33,32,30,29,24,22,20,22,23,23,26,27,32,33,34,34};
	private static byte[] shadowX = {13,10,8,7,5,4,4,3,3,4,7,8,10,12,14,16,16,17,17,16,16,14};
	private static byte[] shadowY = {26,26,26,26,26,25,24,24,22,21,18,16,16,16,17,18,19,20,24,24,25,25};

  /**
   * Per ring index, where a thrown shot appears, in tile units relative to the point given by
   * pathOffX and pathOffY.
   */
  private static final byte[] spawnX  = {5,6,7,6,7,8,16,19,24,25 , 0,4,3,6,3,4,4,7,8,15,21 , 0};
  private static final byte[] spawnY  = {12,9,9,7,6,6,6,7,8,10 , 0,15,13,9,9,8,8,6,6,6,6 , 0};

	/**
	 * Angle indices into sinTable and cosTable, one per ring position; the player heads along
	 * ringAngles[ringPos + ringOffset], and steering changes ringOffset to bend that heading.
	 */
	private static final int[] ringAngles = {69,0,3,6,9,12,15,18,21,24,29,33,36,39,42,45,48,51,54,57,60,65};
  /**
   * 22, the length the ring tables share; advanceRing wraps the combined index into 0 to ringSize
   * - 1.
   */
  private static final int ringSize = ringAngles.length;
  /**
   * Per side, the ring position a run or side change starts from, paired with ringOffset 4 in both
   * startLevel and the side walk.
   */
  private static final int[] startRing = {0 , 3 , 11 , 14};
  /**
   * Per side, the smallest ringOffset a steering step may reach; the largest is 6 on every side.
   */
  private static final int[] minRow = {0 , 2 , 0 , 2};
  /**
   * Per side, the angle index a thrown shot flies along.
   */
  private static final int[] burstDir = {60 , 6 , 54 , 66};
  /**
   * Unit vectors per direction: 0 is negative y, 1 positive x, 2 positive y, 3 negative x.
   * projectOnRoute and cullActors use them to measure distance ahead along a route or side.
   */
  private static final int[] dirX = {0 , 1 , 0 , -1};
  private static final int[] dirY = {-1 , 0 , 1 , 0};
  /**
   * Step per routeDir used by stepAlongRoute; unlike dirX and dirY, directions 0 and 2 step
   * diagonally, one unit on each axis.
   */
  private static final int[] stepX = {1,1,-1,-1};
  private static final int[] stepY = {-1,0,1,0};
  /**
   * Rows by side, columns by an actor's header direction: 1 when they match, -1 when opposite, 0
   * when perpendicular; pickScript uses the sign to choose between type-7 scripts.
   */
  private static final byte[][] turnTable = {{1,0,-1,0},{0,1,0,-1},{-1,0,1,0},{0,-1,0,1}};
  
  // velocity per direction, scaled by the move speed and shifted right by 4
  private static final int[] moveX = new int[]{11,16,(-11),(-16) , 0,11,0,(-11)};
  /**
   * Indexes 1, 3, 4 and 6 move along one axis at 16, the others diagonally at 11 per axis. With
   * moveSpeed 30 and direction 1, opcode 11 gives velX = 16 * 30 >> 4 = 30 and velY 0.
   */
  private static final int[] moveY = new int[]{(-11),0,11,0   , (-16),11,16,(-11)};
  /**
   * Following rotateCw from 4 gives the cycle 4, 0, 1, 5, 6, 2, 3, 7, which with the velocity
   * tables above turns motion 45 degrees clockwise on screen per step; rotateCcw undoes each
   * rotateCw step exactly.
   */
  private static final int[] rotateCw = new int[]{1,5,3,7,    0,6,2,4};
  private static final int[] rotateCcw = new int[]{4,0,6,2,   7,1,5,3};
  
  /**
   * Per side, the offset snapToGrid adds after clearing the low five bits of each coordinate; 31
   * is the far edge of a 32-unit cell and 15 near its middle.
   */
  private static int[] alignX = {0,0,31,31};
  private static int[] alignY = {31,15,0,15};
  /**
   * Key effects by side and key index; applyDirection adds one entry of each table to speedInput
   * and turnInput. On side 0, key 0 adds 1 to speedInput and key 2 adds -1 to turnInput.
   */
  private static final int[][] speedByKey =  {{ 1,-1, 0 , 0 },{ 0 , 0,-1 , 1 },{-1 , 1 , 0 , 0 },{ 0 , 0 , 1 ,-1 }}; 
  private static final int[][] turnByKey =  {{ 0 , 0,-1 , 1 },{-1 , 1 , 0 , 0 },{ 0 , 0 , 1 ,-1 },{ 1 ,-1 , 0 , 0 }}; 
  
  private static final byte[] idleTrack = {0};
  private static final byte[] moveTrackA = {0,1};
  private static final byte[] moveTrackB = {0,1};
  private static final byte[] reserveTrackA = null;
  private static final byte[] reserveTrackB = null;
  private static final byte[] bubbleTrack = {0,1,2};
  /**
   * Frame sequences for the 18 shared tracks, paired index by index with trackSpeeds; initialize
   * builds trackPool from them and script opcode 20 picks a track by this index.
   */
  private static final byte[][] trackSpecs = {{0,1} , {0,1} , {0,1} , {0,1,2} , {0,1,2} , {0,1,2,3} , {0,1,2,3} , {1,2,0} , {4,5} , {0,1,2,3,4} , {6,7,8,9,10} , {0,1,0,2} , {3,4,5} , {1,2} , {1,2,3} , {2,3,4} , {3,4,5} , {2,3}};
  private static final byte[] trackSpeeds = {4,2,1, 2,1,2,1, 2,3, 2,2,2, 3, 2,3, 3,3,2};
  /**
   * Effect x offset in tile units by effect subType, added to the owner's posX after shifting left
   * by 5.
   */
  private static final int[] spawnOffsetX = {0,-1, 0,0,0, 0};
  /**
   * Indexed by throwCooldown when drawing the player, which keeps it within 0 to 4.
   */
  private static final byte[] flickerPhase = {0,0,0,0,0};
  
  /**
   * Lifetime in ticks by effect subType, stored in delay by spawnEffect.
   */
  private static final int[] delayFrames = {15,15,5,20,8,20}; 
  /**
   * A steering change steps at once; later steps wait moveDelays[moveStep] ticks, so 2, then 2,
   * then 1.
   */
  private static final int[] moveDelays = {2,2,1,1,1,1}; 
  private static final int[][] imageCache = new int[][]{null,null,null};
	private static final int[] colorOut = new int[]{-10263709, -14010329, -11182509};

	// global actor data
	private static Actor[] actorPool = new Actor[400];
	private static int actorCount;
	
	// player data
	private static Actor player = new Actor();
	private static GameWorld world;
	/**
	 * Map bounds in position units; update marks an actor outside 0 to mapWidth - 1 or 0 to
	 * mapHeight - 1 dead.
	 */
	public static int mapWidth; 
	public static int mapHeight; 
	/**
	 * Player reference point, recomputed by update whenever the player refreshes, 14 and 28 tile
	 * units past the path offset of the current heading; evalCondition measures its conditions
	 * against it.
	 */
	private static int anchorX;
	private static int anchorY;
	/**
	 * stepTrack animates the player and is advanced by updateAll; flashTrack, cueTrack and the
	 * pool are advanced by updateActors only when neither paused nor in a chase.
	 */
	private static Track stepTrack = new Track();
	private static Track flashTrack = new Track();
	private static Track cueTrack = new Track();
	private static Track[] trackPool = new Track[18];
	private static Sprite[][] spriteTable = new Sprite[6][3];
	private static Sprite[] tileSprites = new Sprite[3];
	private static Sprite[] hudSprites = new Sprite[3];
	public static FrameTable[] frameSets = new FrameTable[6];
	public static FrameTable defaultFrameSet;
	private static Sprite[] drawSprites;
	private static Sprite baseSprite;
	private static Sprite extraSprite;
	private static Sprite counterSprite;
	/**
	 * Trig tables indexed by angle values from the ring tables; products with speed are shifted
	 * right by 6, so an entry of 64 passes the speed through unchanged.
	 */
	public static byte[] sinTable;
	public static byte[] cosTable;

	private static Actor firstActor; // head of the draw list
	
	/**
	 * Scratch values for collision tests: computeSearchBox sets the range and motion values that
	 * later findTarget calls read, and findTarget writes the hit and span values per candidate.
	 */
	private static int rangeLeft;
	private static int rangeTop;
	private static int rangeW;
	private static int rangeH;
	private static int searchRadius;
	private static int moveDx;
	private static int moveDy;
	private static int clipW;
	private static int clipX;
	private static int hitX;
	private static int hitY;
	private static int hitW;
	private static int hitH;
	private static int hitOffset;
	private static int spanStart;
	private static int spanLength;

	/**
	 * stage selects the sprite version in setLevel, gates opcode 53 and feeds the counter value in
	 * moveTo; variant picks among per-variant script choices in pickScript.
	 */
	private static int stage = 0;
	private static int variant = 0;
	private static boolean hardMode;
	/**
	 * Bounds on the player's offset from its route line, set by setLevel; steerNext nudges the
	 * lane or clamps posX when GameWorld.routeOffset leaves this range.
	 */
	private static int turnMax;
	private static int turnMin;
	/**
	 * Options read by the player tick: boostEnabled holds speed at 60 with no speed key, and
	 * turnAssist steers back to ringOffset 4 with no turn key; replayed input ignores both.
	 */
	public static boolean boostEnabled;
	public static boolean turnAssist;
	// player control
	public static int side;
	/**
	 * The player's heading index is ringPos + ringOffset; ringOffset, normally 4, moves within
	 * minRow[side] to 6 as the player steers.
	 */
	private static int ringPos;
	/**
	 * turnDir is the direction being stepped, moveCountdown the ticks to the next step, moveStep
	 * the index into moveDelays; turnHold and lastTurnDir delay a step in a direction that was
	 * just blocked or nudged against.
	 */
	private static int turnDir;
	private static int moveCountdown;
	private static int moveStep;
	private static int turnHold;
	private static int lastTurnDir;
	private static int ringOffset;
	/**
	 * During state 12 targetRing is an absolute ring index to walk to; otherwise it is a
	 * ringOffset the tick steers toward, and -1 means none.
	 */
	public static int nextSide;
	private static int targetRing;
	/**
	 * speed runs from 20 to 120 while free; speedLimit, when 0 or more, pulls speed toward it
	 * instead, and savedSpeed holds the speed to restore after a corner.
	 */
	public static int speed;
	public static int speedLimit;
	private static int savedSpeed;
	/**
	 * Key input gathered for one player tick and reset by updateAll after it.
	 */
	private static int speedInput;
	private static int turnInput;
	public static boolean firePressed;
	/**
	 * braking is recomputed each tick and its rising edge plays a sound; movedThisTick makes the
	 * tick snap the player to the grid after steering.
	 */
	private static boolean braking;
	private static boolean movedThisTick;
	/**
	 * Set by each flying shot's tick: true once that shot has flown 14 ticks.
	 */
	private static boolean nearEnd;
	/**
	 * throwCooldown counts down from 4 after a throw; landingTimer counts 5 ticks after a landing
	 * before scoring 100.
	 */
	private static int throwCooldown;
	private static int landingTimer;
	/**
	 * Ring index whose heading is blended into the player's velocity while braking hard in a turn
	 * or walking to a new side, or -1 for none.
	 */
	private static int crossRing;
	/**
	 * 0 in normal play; startChase sets 1 for a boss chase and 2 otherwise.
	 */
	private static int chaseMode;
	/**
	 * Replay entries are a tick number followed by a command, or by 256 and a world command;
	 * replayIndex points at the next tick number and replayTick counts player ticks since reset.
	 */
	private static int replayTick;
	private static short[] replayData = new short[256];
	private static int replayIndex;
	private static boolean replayActive;
	
	private static int[] routeCache;
	/**
	 * The route and progress at which a hint shows; hintPending is cleared once shown or on a
	 * crash.
	 */
	private static int[] hintRoute;
	private static int hintDistance;
	private static boolean hintPending;
	
	/**
	 * Definitions by subType for types 5 to 7, with bonusData for type 8. Row 0 is a header: byte
	 * 1 is the type given when spawning, 2 to 4 the hit width, height and slant, 5 and 6 draw
	 * offsets, 7 the sprite base, 8 a script index that also lets shots pass when 0, and 11 a
	 * direction. Other rows are scripts or lists of script indices.
	 */
	public static byte[][][] actorData = new byte[69][][];
  public static byte[][][] bonusData = new byte[0][][];
	
	// instance actor data
	private int subType;
	/**
	 * -1 is the player, 0 effects, 1 shots, 5 to 8 scripted actors from actorData or bonusData.
	 */
	private int type;
	private byte[][] data;
	/**
	 * 0 waits for the player, 1 has started, 2 runs a route script, 20 and 21 are shot flight and
	 * fall, 40 collected; from 90 up the player stops steering and shots ignore the actor.
	 */
	private int state;
	private int stateCount;
	private int delay; // self destroy if timer reaches 0
	public int posX;
	public int posY;
	/**
	 * update adds verticalSpeed to altitude each unpaused tick, and altitude is taken off posY
	 * when computing pixelY.
	 */
	private int altitude;
	private int velX;
	private int velY;
	private int verticalSpeed;
	/**
	 * When set, the track's current step replaces frame when drawing.
	 */
	private Track track;
	private int spriteBase;
	/**
	 * -1 hides the actor: drawAll skips it and findTarget ignores it.
	 */
	private int frame;
	private int moveSpeed;
	private int direction;
	private int waitTicks;
	private byte[] script;
	private int scriptPos;
	/**
	 * Last point testCell looked up, passed to world.hitTile.
	 */
	private int probedX;
	private int probedY;
	/**
	 * Route array: [0] is the direction, [1] and [2] the start point, as projectOnRoute reads
	 * them.
	 */
	public int[] route;
	private int routeDir;
	public int pixelX;
	public int pixelY;
	/**
	 * Bits for the 4096-unit cell holding the actor and its two neighbours on each axis.
	 */
	private int maskX;
	private int maskY;
	private boolean visible;
	private boolean nearPlayer;
	/**
	 * Lets a scripted actor count as near for a tick after cullActors saw it near or after it was
	 * spawned; cleared once the actor is truly near.
	 */
	private boolean wakeFlag;
	private boolean sameRoute;
	private boolean needsRefresh;
	/**
	 * Set after opcode 17 or 18 runs; update then keeps the cell masks as they are.
	 */
	private boolean masksFixed;
	private boolean dead;
	/**
	 * Turned into dead by cullActors.
	 */
	private boolean removeNextTick;
	/**
	 * Set for actors spawned by opcode 60; an actor with an owner never spawns.
	 */
	private Actor owner;
	private Actor nextActor; // next actor in the draw list
	private int[] plot; // the plot at the actor's position
  public int bonusValue; 

	/**
	 * Row 0 of a definition, holding the header bytes described at actorData.
	 */
	public static final byte[] actorHeader(int id) {
		return actorData[id][0];
	}
	
	/**
	 * Distance from the route line through GameWorld.routeOffset, passing the hit width and the
	 * height plus slant; the addition binds before the shift, so header bytes 3 and 4 of 2 and 1
	 * give 96.
	 */
	private int routeDistance() {
		byte[] header = this.data[0];
		int width = header[2] << 5;
		int height = header[3] + header[4] << 5;
		return GameWorld.routeOffset(this.route, this.posX, this.posY, width, height);
	}
	
	public final int routeProgress() {
		return projectOnRoute(this.route, this.posX, this.posY);
	}
	
	/**
	 * Signed distance of a point past the route start along the route direction. With direction 1
	 * and start (1000, 0), the point (1600, 40) gives 600; direction 0 counts upward, so a smaller
	 * y gives a larger value.
	 */
	public static int projectOnRoute(int[] route, int posX, int posY) {
		int startX = route[1];
		int startY = route[2];
		int routeDirection = route[0];
		return (posX - startX) * dirX[routeDirection] + (posY - startY) * dirY[routeDirection];
	}
	
	/**
	 * Places the actor dist steps from the route start using stepX and stepY for its own routeDir;
	 * moveTo then snaps, so the stored position can differ from the computed one by the side's
	 * grid alignment.
	 */
	public final void stepAlongRoute(int dist) {
		int startX = this.route[1];
		int startY = this.route[2];
		this.posX = startX + dist * stepX[this.routeDir];
		this.posY = startY + dist * stepY[this.routeDir];
		this.moveTo(this.posX, this.posY, false);
	}
	
	/**
	 * Returns the script row for an event kind, or null: 0 starts, 1 runs on the player's route, 2
	 * on being hit, 3 on finishing. Type 7 chooses by its header direction relative to the
	 * player's side; others choose by route axis and variant. For actors other than type 7, kinds
	 * 2 and 3 also set state 92 or 90, even when no script exists.
	 */
	private byte[] pickScript(int kind) {
		int index = -1;
		if (this.type == 7) {
			switch (kind) {
				case 1:
					byte rotDir = this.data[0][11];
					// A turn of 0 means the header direction is perpendicular to the side; then
					// data[5] by variant is used when the actor stands on a plot, else row 4.
					// Turning scripts are chosen only while visible.
					byte turn = turnTable[side][rotDir];
					if (turn > 0) {
						if (this.visible) {
							index = 2;
						}
					} else if (turn < 0) {
						if (this.visible) {
							index = 3;
						}
					} else if (this.plot != null) {
						index = this.data[5][variant];
					} else {
						index = 4;
					}
					break;
				case 2:
				case 3:
					// Row index from header byte 8; 0 and 1 are rejected, so rows 0 and 1 never
					// come back here.
					index = this.data[0][8];
					if (index <= 1) {
						index = -1;
					}
					break;
				default:
					break;
			}
		} else {
			switch (kind) {
				case 0:
					if (this.data.length > 1) {
						index = 1;
					}
					break;
				case 1:
					byte[] choices;
					// Routes running along x, directions 1 and 3, use row 3, others row 4; a
					// one-entry list serves every variant.
					if (this.routeDir != 1 && this.routeDir != 3) {
						choices = this.data[4];
					} else {
						choices = this.data[3];
					}
					if (choices.length == 1) {
						index = choices[0];
					} else {
						index = choices[variant];
					}
					break;
				case 2:
					if (this.data.length > 2) {
						index = this.data[2][0];
					}

					this.state = 92;
					break;
				case 3:
					if (this.data.length > 2) {
						index = this.data[2][1];
					}

					this.state = 90;
					break;
				default:
					break;
			}
		}

		return index >= 0 ? this.data[index] : null;
	}
	
	/**
	 * True when hints are on and the finish script starts with opcode 80, the one runScript
	 * handles with showHint. Looking up that script sets state 90 on actors other than type 7.
	 */
	private boolean canFinish() {
		byte[] finishScript = this.pickScript(3);
		return !world.hintsDisabled && finishScript != null && finishScript[0] == 80;
	}
	
	private void setScript(byte[] script) {
		this.script = script;
		this.scriptPos = 0;
		this.waitTicks = 0;
	}
	
	/**
	 * Starts the script for kind and runs it at once until its first wait or stop; returns false
	 * when there is none, leaving script null.
	 */
	private boolean startScript(int kind) {
		this.script = this.pickScript(kind);
		if (this.script == null) {
			return false;
		} else {
			this.setScript(this.script);
			this.runScript(false, false);
			return true;
		}
	}
	
	// returns the index after the condition when it holds, else the given index
	private int evalCondition(byte[] code, int index, boolean testOnly) {
		// Offsets run from the actor's vertical centre to anchorX and anchorY; testOnly keeps
		// opcode 16 from changing velocity.
		byte[] header = this.data[0];
		int width = header[2] << 5;
		int height = header[3] + header[4] << 5;
		int centerY = this.posY - (height >> 1);
		int dx = this.posX - anchorX;
		int dy = centerY - anchorY;
		int major = dy;
		int minor = dx;
		if (dx < 0) {
			minor = -minor;
		}
		if (major < 0) {
			major = -major;
		}
		if (major < minor) {
			int swap = minor;
			minor = major;
			major = swap;
		}
		// approximate distance to the player
		int distance = major + (minor * 5 >> 4);
		int absX = dx > 0 ? dx : -dx;
		int absY = dy > 0 ? dy : -dy;
		int pos = index;
		byte op = code[pos++];
		boolean passed = true;
		switch (op) {
			case 16:
				if (!testOnly && distance > 0) {
					// dx is the actor minus the anchor, so the negated vector points the actor at
					// the player anchor at moveSpeed. Opcode 16 always passes.
					this.velX = -(dx * this.moveSpeed) / distance;
					this.velY = -(dy * this.moveSpeed) / distance;
				}
				break;
			case 33: {
				// Operands are tile units shifted left by 5: operand 3 passes when both axis gaps
				// are under 96.
				int range = code[pos++] << 5;
				passed = absX < range && absY < range;
				break;
			}
			case 34:
				passed = absX < code[pos++] << 5;
				break;
			case 35:
				passed = absY < code[pos++] << 5;
				break;
			case 36:
			case 37:
				// Passes only on the player's route. Routes of direction 0 or 2 compare the y gap
				// with half the height, others the x gap with half the width, with side setting
				// the sign so positive means ahead; 36 passes once the near edge is level or
				// ahead, 37 once the far edge is level or behind.
				if (this.sameRoute) {
					int edge;
					if (this.routeDir != 1 && this.routeDir != 3) {
						int along = side == 0 ? -dy : dy;
						if (op == 36) {
							edge = along - (height >> 1);
						} else {
							edge = along + (height >> 1);
						}
					} else {
						int along = side == 1 ? dx : -dx;
						if (op == 36) {
							edge = along - (width >> 1);
						} else {
							edge = along + (width >> 1);
						}
					}
					if (op == 36 ? edge >= 0 : edge <= 0) {
						break;
					}
				}
				passed = false;
				break;
			case 38:
				passed = absX >= code[pos++] << 5;
				break;
			case 39:
				passed = absY >= code[pos++] << 5;
				break;
			case 40:
				// This needs plot to be set, which moveTo does for type 2 and types 5 and
				// above.
				passed = this.plot[6] > 0;
				break;
			case 41:
				// Passes while routeDistance, the GameWorld.routeOffset result, is under 1800.
				passed = this.routeDistance() < 1800;
				break;
			default:
				pos = -1;
				break;
		}
		return passed ? pos : index;
	}
	
	// interprets the actor's byte code until it waits or stops
	private void runScript(boolean paused, boolean skipJumps) {
		// A waiting script only counts down, and not while paused. Otherwise opcodes run in order
		// until a wait, stop or failing condition, each reading its operands from the bytes after
		// it.
		if (this.script == null) {
			return;
		}
		Actor spawned = null;
		if (this.waitTicks > 0) {
			if (!paused) {
				--this.waitTicks;
			}
		} else {
			boolean stop = false;

			// Most opcodes continue the loop directly; only 17 and 18 leave the switch and reach
			// the line that sets masksFixed.
			while (!stop && this.scriptPos < this.script.length) {
				byte op = this.script[this.scriptPos++];
				switch (op) {
					case 0:
						continue;
					case 10:
						this.stopMotion();
						continue;
					case 11:
						// Uses the current direction and moveSpeed, so opcodes 12 and 13 must come
						// first for their values to apply.
						this.velX = moveX[this.direction] * this.moveSpeed >> 4;
						this.velY = moveY[this.direction] * this.moveSpeed >> 4;
						continue;
					case 12:
						// Operand times 10: operand 3 gives moveSpeed 30.
						this.moveSpeed = this.script[this.scriptPos++] * 10;
						continue;
					case 13:
						this.direction = this.script[this.scriptPos++];
						continue;
					case 14: {
						int turns = this.script[this.scriptPos++];
						while (--turns >= 0) {
							this.direction = rotateCw[this.direction];
						}
						continue;
					}
					case 15: {
						int turns = this.script[this.scriptPos++];
						while (--turns >= 0) {
							this.direction = rotateCcw[this.direction];
						}
						continue;
					}
					case 17:
						// Moves by operands times 10 on each axis, so 4 and -2 shift by 40 and
						// -20.
						this.posX += this.script[this.scriptPos++] * 10;
						this.posY += this.script[this.scriptPos++] * 10;
						this.needsRefresh = true;
						break;
					case 18:
						break;
					case 19:
						// Falling: verticalSpeed drops 8 per run; while still airborne the
						// position is rewound so this opcode runs again next tick, and only
						// landing lets the script go on.
						this.verticalSpeed -= 8;
						if (this.altitude <= 0) {
							this.altitude = 0;
							this.verticalSpeed = 0;
							continue;
						}
						--this.scriptPos;
						stop = true;
						continue;
					case 20:
						this.track = trackPool[this.script[this.scriptPos++]];
						continue;
					case 21:
						this.frame = this.track.step;
						this.track = null;
						continue;
					case 22:
						this.frame = this.script[this.scriptPos++];
						this.track = null;
						continue;
					case 32:
						// Stops for the operand's ticks counting this one: operand 3 sets
						// waitTicks 2, the next two unpaused ticks count it to 0, and the script
						// resumes three ticks later.
						this.waitTicks = this.script[this.scriptPos++] - 1;
						stop = true;
						continue;
					case 50:
						if (skipJumps) {
							++this.scriptPos;
							continue;
						}
						// Absolute jump to the operand offset. skipJumps consumes the operand
						// instead; tick asks for that when the next route condition already holds,
						// so a looping script runs to its end.
						this.scriptPos = this.script[this.scriptPos];
						continue;
					case 51:
						stop = true;
						continue;
					case 52:
					case 53: {
						// 52 always switches; 53 only when its first operand equals stage. The
						// switch restarts at position 0 of the target row and the loop continues
						// there.
						int wantedStage = op == 53 ? this.script[this.scriptPos++] : stage;
						byte target = this.script[this.scriptPos++];
						if (wantedStage == stage) {
							this.script = this.data[target];
							this.scriptPos = 0;
						}
						continue;
					}
					case 60:
					case 61: {
						// Spawns definition id at an offset from this actor; 60 also makes this
						// actor the owner, and only actors without an owner spawn at all.
						byte id = this.script[this.scriptPos++];
						byte kind = actorData[id][0][1];
						int offsetX = 0;
						int offsetY = 0;
						// Type-7 spawns from data[4] read no offset bytes, so the two script
						// formats differ in length.
						if (kind == 7 && this.script == this.data[4]) {
							if (op == 60) {
								if (this.routeDir != 1 && this.routeDir != 3) {
									offsetY = 650;
								} else {
									offsetX = 650;
								}
							}
						} else {
							// Offsets are tile units shifted left by 5: bytes 2 and -1 give 64 and
							// -32.
							offsetX = this.script[this.scriptPos++] << 5;
							offsetY = this.script[this.scriptPos++] << 5;
						}

						if (this.owner == null) {
							// The spawn is updated at once and ticked after the loop ends; only
							// the last spawn of this call gets that tick.
							spawned = allocActor();
							spawned.setType(kind, id);
							spawned.setRoute(this.route);
							spawned.moveTo(this.posX + offsetX, this.posY + offsetY, false);
							spawned.wakeFlag = true;
							spawned.update(true);
							if (op == 60) {
								spawned.owner = this;
							}
						}
						continue;
					}
					case 62: {
						byte next = this.script[this.scriptPos++];
						// Works on the actor spawned earlier in the same call: runs its row 1 with
						// jumps skipped, then starts the row named by the operand.
						spawned.state = 2;
						spawned.setScript(spawned.data[1]);
						spawned.runScript(false, true);
						spawned.setScript(spawned.data[next]);
						spawned.runScript(false, false);
						continue;
					}
					case 70:
						this.removeNextTick = true;
						continue;
					case 71: {
						// Operand times 10 points: operand 20 scores 200 and shows reaction 0,
						// smaller positive scores show none, and zero or negative shows reaction
						// 1.
						int points = this.script[this.scriptPos++] * 10;
						world.addScore(points);
						if (points > 0) {
							if (points >= 200) {
								world.showReaction(0);
							}

							if (nearEnd) {
								;
							}
							continue;
						}
						world.showReaction(1);
						continue;
					}
					case 72:
						stop = true;
						this.dead = true;
						continue;
					case 73:
						if (!this.visible) {
							this.dead = true;
						}
						continue;
					case 74:
						// The world repositions the actor using header byte 11.
						GameWorld.placeActor(this, this.data[0][11]);
						continue;
					case 80:
						world.showHint(this.script[this.scriptPos++]);
						continue;
					case 90:
						switch (this.script[this.scriptPos++]) {
							case 0: {
								// hand the rest of the script to the nearest partner
								Actor partner;
								if (this.subType == 48) {
									partner = this.findPartner(6, 49);
								} else {
									partner = this.findPartner(6, 48);
								}

								// A partner at state 90 or above keeps its own script; either way
								// this actor's script ends here.
								if (partner.state < 90) {
									partner.script = this.script;
									partner.scriptPos = this.scriptPos;
									partner.waitTicks = 0;
								}

								this.script = null;
								stop = true;
								continue;
							}
							case 1:
								// frame -1 hides the actor and removes it from hit tests before
								// the world event runs.
								this.frame = -1;
								world.triggerEvent(this, this.plot);
								continue;
							default:
								continue;
						}
					default: {
						// Rewinds to the opcode byte so evalCondition reads it; a failing
						// condition leaves scriptPos on it, so it is tested again when the script
						// next runs.
						int next = this.evalCondition(this.script, --this.scriptPos, false);
						if (next == this.scriptPos) {
							stop = true;
							continue;
						}
						this.scriptPos = next;
						continue;
					}
				}

				this.masksFixed = true;
			}
		}

		if (spawned != null) {
			spawned.tick(paused);
		}
	}
	
	/**
	 * Reinitialises a pooled object as type and subType: clears motion, route, flags, owner, plot
	 * and script, chooses the sprite base and first frame, and resets state and stateCount to 0.
	 */
	public final void setType(int type, int subType) {
		this.type = type;
		this.subType = subType;
		// Data is replaced only for types 5 and above. Lower types keep whatever data the
		// pooled object last held.
		if (type == 8) {
			this.data = bonusData[subType];
		} else if (type >= 5) {
			this.data = actorData[subType];
		}

		this.route = null;
		this.routeDir = -1;
		this.verticalSpeed = 0;
		this.velY = 0;
		this.velX = 0;
		this.altitude = 0;
		this.delay = 0;
		this.visible = false;
		this.sameRoute = false;
		this.wakeFlag = false;
		this.nearPlayer = false;
		this.needsRefresh = true;
		this.masksFixed = false;
		this.removeNextTick = false;
		this.dead = false;
		this.owner = null;
		this.bonusValue = -1;
		this.plot = null;
		this.script = null;
		if (type == 8) {
			// Type 8 reads header byte 7 as unsigned, so -1 gives 255; types 5 to 7 add 24 first
			// and mask the sum, so byte 10 gives 34.
			this.spriteBase = this.data[0][7] & 255;
		} else if (type >= 5) {
			this.spriteBase = 24 + this.data[0][7] & 255;
		} else if (type >= 0) {
			this.spriteBase = baseFrames[type];
		}

		this.frame = 0;
		this.track = null;
		switch (type) {
			case 0:
			case 4:
				// Types 0 and 4 show frame subType; types 2 and 3 start at twice subType, leaving
				// the next frame for the frame++ made when a shot collects them.
				this.frame = subType;
				break;
			case 1:
				this.track = cueTrack;
				// Shots animate with cueTrack and start 240 units up, so they draw above their
				// ground point.
				this.altitude = 240;
				break;
			case 2:
			case 3:
				this.frame = subType << 1;
				break;
			case 7:
				this.direction = this.data[0][11];
				break;
			default:
				break;
		}

		this.stateCount = 0;
		this.state = 0;
	}
	
	/**
	 * Sets the position, optionally shifted by the draw offsets in tile units, refreshes plot from
	 * the world for type 2 and types 5 and up, then snaps to the side's grid.
	 */
	public final void moveTo(int posX, int posY, boolean addOffset) {
		if (addOffset) {
			if (this.type < 5) {
				posX += widths[this.type][this.subType] << 5;
				posY += heights[this.type][this.subType] << 5;
			} else {
				posX += this.data[0][5] << 5;
				posY += this.data[0][6] << 5;
			}

			if (this.type == 6 && this.subType == 30) {
				// Adding 700 to both posY and altitude leaves pixelY unchanged. The actor starts
				// drawn at its placed row while its logical position is lower.
				this.altitude = 700;
				posY += 700;
			}
		}

		this.posX = posX;
		this.posY = posY;
		if (this.type == 2 || this.type >= 5) {
			this.plot = world.tileInfoAt(posX, posY);
		}

		if (this.type == 5 && this.subType == 27) {
			// Counter actors get a three-digit value from stage and the plot: stage 0 with plot[2]
			// 4 gives 105, which drawAll prints as 1, 0, 5.
			this.bonusValue = (stage + 1) * 100 + this.plot[2] + 1;
		}

		this.snapToGrid();
		this.needsRefresh = true;
	}
	
	public final void setRoute(int[] route) {
		this.route = route;
		if (route != null) {
			this.routeDir = route[0];
		}

	}
	
	private void snapToGrid() {
		// Masking with -32 clears the low five bits. posX 100 becomes 96, and then the side's
		// alignment is added.
		this.posX &= -32;
		this.posY &= -32;
		// Side 1 adds 0 to posX and 15 to posY, so posY 100 ends at 111.
		this.posX += alignX[side];
		this.posY += alignY[side];
	}
	
	private void stopMotion() {
		this.velY = 0;
		this.velX = 0;
	}
	
	private void knockBack() {
		// Undoes the last step, freezes the frame at the current track step and enters state 21
		// with verticalSpeed -8; the shot tick lowers it by 8 more each tick until altitude
		// reaches 0. It needs a track, which shots get in setType.
		this.posX -= this.velX;
		this.posY -= this.velY;
		this.verticalSpeed = -8;
		this.frame = this.track.step;
		this.track = null;
		this.stopMotion();
		this.state = 21;
	}
	
	private void fall() {
		// Moves the player to its anchor point, the same offset update uses, leaves effect 5 there
		// and enters state 91, in which tick marks the player invisible.
		int pos = ringPos + ringOffset;
		this.posX += 14 - pathOffX[pos] << 5;
		this.posY += 28 - pathOffY[pos] << 5;
		spawnEffect(this, 5);
		this.stopMotion();
		this.state = 91;
		world.onFall();
	}
	
	private void crash(Actor opponent) {
		// Moves to the anchor, places a burst, enters state 90 and refreshes at once. The opponent
		// runs its finish script, types 6 and 7 leave on the next cull, and near type-7 actors
		// running rows 2, 3 or 4 are stopped and removed the same way.
		int pos = ringPos + ringOffset;
		this.posX += 14 - pathOffX[pos] << 5;
		this.posY += 28 - pathOffY[pos] << 5;
		Actor burst = spawnEffect(this, 3);
		if (opponent != null) {
			// Shifts the burst halfway toward the opponent: an opponent 200 units to the right
			// moves it 100 units right.
			burst.posX += opponent.posX - this.posX >> 1;
			burst.posY += opponent.posY - this.posY >> 1;
		}

		if (opponent != null && (opponent.type == 2 || opponent.type == 3)) {
			opponent = null;
		}

		// canFinish can also move an actor other than type 7 to state 90; its negation goes to
		// world.onCrash.
		boolean finishing = opponent != null && opponent.canFinish();

		this.stopMotion();
		this.state = 90;
		this.needsRefresh = true;
		this.update(false);
		world.onCrash(opponent, !finishing);
		if (opponent != null) {
			opponent.startScript(3);
			switch (opponent.type) {
				case 6:
					opponent.removeNextTick = true;
					break;
				case 7:
					opponent.stopMotion();
					opponent.script = null;
					opponent.removeNextTick = true;
					break;
				default:
					break;
			}
		}

		hintPending = false;

		int i = actorCount;
		while (--i >= 0) {
			Actor other = actorPool[i];
			if (other.nearPlayer && other != opponent && other.type == 7 && (other.script == other.data[3] || other.script == other.data[2] || other.script == other.data[4])) {
				other.stopMotion();
				other.script = null;
				other.removeNextTick = true;
			}
		}

	}
	
	private int probeAt(int depth) {
		return this.testCell(this.posX, this.posY, ringPos + ringOffset, depth);
	} 
	
	/**
	 * Looks up the world cell at a point. For the player, depth 0 is the front point from pathX
	 * and pathY, depth 1 adds 448 and 896 (14 and 28 shifted by 5) past the path offset, the
	 * anchor update computes, and depth 2 the raw position; other actors always use the raw
	 * position.
	 */
	private int testCell(int posX, int posY, int ringOffset, int depth) {
		if (this == player) {
			if (depth != 2) {
				posX -= pathOffX[ringOffset] << 5;
				posY -= pathOffY[ringOffset] << 5;
			}

			if (depth == 1) {
				posX += 448;
				posY += 896;
			} else if (depth == 0) {
				posX += pathX[ringOffset] << 5;
				posY += pathY[ringOffset] << 5;
			}
		}

		this.probedX = posX;
		this.probedY = posY;
		return world.cellAt(posX, posY);
	}
	
	/**
	 * Nearest near actor of the given type and subType by x plus y distance; ties keep the first
	 * met in the downward scan, and null means none is near.
	 */
	private Actor findPartner(int type, int subType) {
		Actor best = null;
		int bestDistance = 0;
		int i = actorCount;

		while (--i >= 0) {
			Actor candidate = actorPool[i];
			if (candidate.nearPlayer && candidate.type == type && candidate.subType == subType) {
				int dx = this.posX - candidate.posX;
				int dy = this.posY - candidate.posY;
				int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
				if (best != null && distance >= bestDistance) {
					continue;
				}
				best = candidate;
				bestDistance = distance;
			}
		}

		return best;
	}
	
	/**
	 * Square of side twice searchRadius around the position, stretched by a motion vector: the
	 * front-point offset for the player, and for others three quarters of the way toward the
	 * player's front point early on, then backward along their velocity. Radius 90 with moveDx -40
	 * gives rangeLeft = posX - 130 and rangeW 220.
	 */
	private void computeSearchBox() {
		searchRadius = this == player ? 60 : 90;
		rangeLeft = this.posX - searchRadius;
		rangeTop = this.posY - searchRadius;
		rangeW = searchRadius << 1;
		rangeH = searchRadius << 1;
		int pos = ringPos + ringOffset;
		moveDx = pathX[pos] - pathOffX[pos] << 5;
		moveDy = pathY[pos] - pathOffY[pos] << 5;
		if (this != player) {
			if (this.stateCount <= 1) {
				moveDx = (player.posX + (moveDx >> 1) - this.posX) * 3 >> 2;
				moveDy = (player.posY + (moveDy >> 1) - this.posY) * 3 >> 2;
			} else {
				moveDx = -this.velX;
				moveDy = -this.velY;
			}
		}

		if (moveDx < 0) {
			rangeLeft += moveDx;
			rangeW -= moveDx;
		} else {
			rangeW += moveDx;
		}

		if (moveDy < 0) {
			rangeTop += moveDy;
			rangeH -= moveDy;
		} else {
			rangeH += moveDy;
		}

	}
	
	/**
	 * Span of a slanted hit shape at row y. A positive hitOffset starts the span hitOffset right
	 * of hitX at the top row and moves it left one unit per row down; a negative one moves it
	 * right going down. Either way its length is hitW less the slant size.
	 */
	private static void computeOverlap(int y) {
		spanLength = hitW;
		spanStart = hitX;
		if (hitOffset > 0) {
			spanStart += hitOffset + hitY - y;
			spanLength -= hitOffset;
		} else if (hitOffset < 0) {
			spanStart += y - hitY;
			spanLength += hitOffset;
		}

	}
	
	/**
	 * Trims the stretched search box at row y so it follows the swept square: when moveDx and
	 * moveDy share a sign the bottom-left and top-right corners are cut, otherwise the top-left
	 * and bottom-right.
	 */
	private static void clipSpan(int y) {
		// clipX ends up as the row's left edge and clipW as its width.
		clipW = rangeW;
		clipX = rangeLeft;
		int spanW = clipW - searchRadius;
		// rangeH is at least twice searchRadius, so spanH is never below the radius and the
		// divisions below cannot divide by zero.
		int spanH = rangeH - searchRadius;
		int depth;
		int cut;
		if (moveDx < 0 && moveDy < 0 || moveDx > 0 && moveDy > 0) {
			depth = y - (rangeTop + searchRadius);
			if (depth > 0) {
				// With radius 60, rangeTop 0 and rangeW and rangeH 160, spanW and spanH are 100;
				// at row 80 the first cut is 20 * 100 / 100 = 20 on the left and the second
				// another 20 on the right, leaving width 120.
				cut = depth * spanW / spanH;
				clipW -= cut;
				clipX += cut;
			}

			depth = rangeTop + spanH - y;
			if (depth > 0) {
				cut = depth * spanW / spanH;
				clipW -= cut;
			}
		} else {
			depth = rangeTop + spanH - y;
			if (depth > 0) {
				cut = depth * spanW / spanH;
				clipW -= cut;
				clipX += cut;
			}

			depth = y - (rangeTop + searchRadius);
			if (depth > 0) {
				cut = depth * spanW / spanH;
				clipW -= cut;
			}
		}

	}
	
	/**
	 * Scans live actors from the top index for the first that is near, alive, shown and whose type
	 * bit is set in typeBitmask, and whose hit shape meets the search box; shots also skip
	 * candidates at state 90 or more.
	 */
	private Actor findTarget(int typeBitmask) {
		Actor found = null;
		int i = actorCount;

		while (--i >= 0) {
			Actor candidate = actorPool[i];
			if (candidate.nearPlayer
					&& !candidate.dead
					&& candidate.frame >= 0
					&& (1 << candidate.type & typeBitmask) != 0
					&& (this.type != 1 || candidate.state < 90)) {
				hitX = candidate.posX;
				hitY = candidate.posY;
				// Boxes are built in position units, centred on posX + 16 and ending at posY + 32,
				// heightened by the slant size. A header width of 4 tiles gives hitW 128 and hitX
				// = posX + 16 - 64.
				if (candidate.type == 3) {
					hitW = smallWidths[candidate.subType];
					hitH = smallHeights[candidate.subType];
					hitOffset = smallOffsets[candidate.subType];
				} else if (candidate.type < 5) {
					hitW = hitWidths[candidate.type];
					hitH = hitHeights[candidate.type];
					hitOffset = hitOffsets[candidate.type];
				} else {
					hitW = candidate.data[0][2];
					hitH = candidate.data[0][3];
					hitOffset = candidate.data[0][4];
				}

				hitW <<= 5;
				hitH <<= 5;
				hitOffset <<= 5;
				int slant = hitOffset >= 0 ? hitOffset : -hitOffset;
				hitH += slant;
				hitX += 16 - (hitW >> 1);
				hitY += 32 - hitH;
				if (hitOffset != 0) {
					hitW += slant - 32;
				}

				if (hitOffset < 0) {
					hitX -= slant;
				}

				// A candidate not yet refreshed is drawn back one velocity step, then its box is
				// stretched along the velocity so it covers the whole step.
				if (candidate.needsRefresh) {
					hitX -= candidate.velX;
					hitY -= candidate.velY;
				}

				if (candidate.velX > 0) {
					hitW += candidate.velX;
				} else if (candidate.velX < 0) {
					hitX += candidate.velX;
					hitW -= candidate.velX;
				}

				if (candidate.velY > 0) {
					hitH += candidate.velY;
				} else if (candidate.velY < 0) {
					hitY += candidate.velY;
					hitH -= candidate.velY;
				}

				// After a bounding-box check, only the first and last overlapping rows are
				// compared with the trimmed search span; a hit on either returns the candidate.
				if (rangeLeft < hitX + hitW && hitX < rangeLeft + rangeW && rangeTop < hitY + hitH && hitY < rangeTop + rangeH) {
					int rangeBottom = rangeTop + rangeH;
					int hitBottom = hitY + hitH;
					int row = rangeTop < hitY ? hitY : rangeTop;
					computeOverlap(row);
					clipSpan(row);
					if (clipX < spanStart + spanLength && spanStart < clipX + clipW) {
						found = candidate;
						break;
					}

					row = rangeBottom < hitBottom ? rangeBottom : hitBottom;
					computeOverlap(row);
					clipSpan(row);
					if (clipX < spanStart + spanLength && spanStart < clipX + clipW) {
						found = candidate;
						break;
					}
				}
			}
		}

		return found;
	}

  /**
   * Integrates velocity and vertical speed unless paused, and recomputes derived values only when
   * something moved or needsRefresh was set. Leaving the map kills the actor and skips the
   * proximity update.
   */
  public final void update(boolean paused) {
    if (!paused) {
      this.posX += this.velX;
      this.posY += this.velY;
      this.altitude += this.verticalSpeed;
      this.needsRefresh = this.needsRefresh || this.velX != 0 || this.velY != 0 || this.verticalSpeed != 0;
    }

    if (this.needsRefresh) {
      if (this.posX >= 0 && this.posY >= 0 && this.posX < mapWidth && this.posY < mapHeight) {
        if (!this.masksFixed) {
          // Cells are 4096 units: posX 9000 is cell 2, giving bits 1 to 3.
          int cellX = this.posX / 4096;
          int cellY = this.posY / 4096;
          this.maskX = 1 << cellX + 1 | 1 << cellX | 1 << cellX - 1;
          this.maskY = 1 << cellY + 1 | 1 << cellY | 1 << cellY - 1;
        }

        // 24 pixels per 1024 units, so posX 2048 draws at x 48; altitude lifts the sprite.
        this.pixelX = this.posX * 24 / 1024;
        this.pixelY = (this.posY - this.altitude) * 24 / 1024;
        if (this == player) {
          anchorX = this.posX + (14 - pathOffX[ringPos + ringOffset] << 5);
          anchorY = this.posY + (28 - pathOffY[ringPos + ringOffset] << 5);
        }
      } else {
        this.dead = true;
        return;
      }
    }

    // Masks share a bit when the cells differ by at most 2 on each axis, using the player's masks
    // as last refreshed.
    this.nearPlayer = (player.maskX & this.maskX) != 0 && (player.maskY & this.maskY) != 0;
    if (this.nearPlayer) {
      this.wakeFlag = false;
    }

    this.sameRoute = player.route == this.route;
    this.needsRefresh = false;
  }
	
	/**
	 * Runs one frame of type-specific behavior, then works out visibility and inserts a visible
	 * actor into the draw list; breaking to actorSwitch skips straight to that common ending.
	 */
	private void tick(boolean paused) {
		// A delay of 0 never expires. Only actors made by spawnEffect get a countdown.
		if (!paused && this.delay > 0 && --this.delay <= 0) {
			this.dead = true;
			return;
		}
		actorSwitch:
		switch (this.type) {
			case -1: {
				if (paused) {
					this.update(true);
					break;
				}
				// In states below 90 the player decodes input, runs its state step, then takes two
				// steering sub-steps.
				if (this.state < 90) {
					boolean wasBraking = braking;
					braking = false;
					movedThisTick = false;
					if (replayActive) {
						// replayed input, keyed by the tick it applies to
						turnInput = 0;
						speedInput = 0;
						firePressed = false;
						// The tick number at replayIndex is matched against replayTick; on a match
						// the command is read and replayIndex moves past it, one entry further for
						// 256 and its argument.
						if (replayData[replayIndex] == replayTick) {
							short command = replayData[++replayIndex];
							if (command == 256) {
								world.runCommand(replayData[++replayIndex]);
							} else {
								if (command == 257) {
									world.endReplay();
									// Leaves the type switch, skipping steering and the replayTick
									// increment for this tick.
									break;
								}
								// Bit 0 is the fire cue, bits 1-2 are turnInput+1 and bits 3-4 are
								// speedInput+1. Command 13 gives fire with turnInput 1 and
								// speedInput 0.
								firePressed = (command & 1) != 0;
								turnInput = (command >> 1 & 3) - 1;
								speedInput = (command >> 3 & 3) - 1;
							}

							++replayIndex;
						}

						++replayTick;
					}

					switch (this.state) {
						case 10:
						case 11:
						case 14:
						case 15: {
							// Braking while turning at speed 60 or more fixes the current heading
							// as crossRing, which steerNext blends into the velocity until braking
							// stops.
							if (crossRing < 0 && speedInput < 0 && speed >= 60 && turnInput != 0) {
								crossRing = ringPos + ringOffset;
							}

							int turn = 0;
							int target = targetRing;
							if (!replayActive && turnAssist && turnInput == 0 && target < 0) {
								target = 4;
							}

							// A steering target overrides the keys, stepping ringOffset one at a
							// time until it equals the target.
							if (target >= 0) {
								if (ringOffset < target) {
									turnInput = 1;
								} else if (ringOffset > target) {
									turnInput = -1;
								} else {
									turnInput = 0;
								}
							}

							// Changing direction resets the countdown and moveStep, so the first
							// step in a new direction is tried this tick.
							if (turnInput != turnDir) {
								turnDir = turnInput;
								moveCountdown = 0;
								moveStep = 0;
							}

							if (turnDir != 0 && --moveCountdown <= 0) {
								int step = turnDir;
								int nextOffset = ringOffset + step;
								boolean canTurn;
								// A step is tried only within minRow[side] to 6; the anchor cell
								// one speed step ahead on the new heading can then forbid it by
								// side and cell code.
								if (nextOffset >= minRow[side] && nextOffset <= 6) {
									int angle = ringAngles[ringPos + nextOffset];
									int probeX = this.posX + (sinTable[angle] * speed >> 6);
									int probeY = this.posY - (cosTable[angle] * speed >> 6);
									boolean allowed = true;
									switch (this.testCell(probeX, probeY, ringPos + nextOffset, 1)) {
										case 1:
											if (side == 1) {
												allowed = nextOffset > 4 || step > 0;
											} else if (side == 3) {
												allowed = nextOffset < 4 || step < 0;
											}
											break;
										case 2:
											if (side == 1) {
												allowed = nextOffset < 4 || step < 0;
											} else if (side == 3) {
												allowed = nextOffset > 4 || step > 0;
											}
											break;
										case 3:
										case 4:
											if (side == 0) {
												allowed = nextOffset > 4 || step > 0;
											} else if (side == 2) {
												allowed = nextOffset < 4 || step < 0;
											}
											break;
										default:
											break;
									}

									canTurn = allowed;
								} else {
									canTurn = false;
								}

								// An allowed step in the direction last blocked waits for turnHold
								// to count down from 5, so the fifth allowed attempt goes through;
								// a blocked attempt re-arms the hold.
								if (canTurn) {
									if (turnDir != lastTurnDir || --turnHold <= 0) {
										turn = turnDir;
									}
								} else {
									turnHold = 5;
									lastTurnDir = turnDir;
								}
							}

							int accel = 0;
							int minSpeed = 20;
							int maxSpeed = 120;
							// A speedLimit of 0 or more drives speed toward it: from 60 with limit
							// 40, speed goes to 46, then 32 clamped up to 40. With no limit, keys
							// accelerate by 9 or brake by 14 within 20 to 120, or by 10 while
							// crossRing is set.
							int limit = speedLimit;
							if (speedLimit < 0) {
								if (!replayActive && boostEnabled && speedInput == 0) {
									limit = 60;
								}
							} else if (this.state == 10 && chaseMode == 0 && speedInput != 0) {
								speedLimit = -1;
							}

							if (limit >= 0) {
								if (speed < limit) {
									accel = 9;
									maxSpeed = limit;
								} else {
									accel = -14;
									minSpeed = limit;
								}
							} else if (speedInput > 0) {
								accel = 9;
							} else if (speedInput < 0) {
								braking = true;
								accel = -14;
								if (crossRing >= 0) {
									accel = -10;
								}
							}

							if ((speed += accel) > maxSpeed) {
								speed = maxSpeed;
							} else if (speed < minSpeed) {
								braking = false;
								speed = minSpeed;
							}

							if (!braking && crossRing >= 0) {
								crossRing = -1;
							}

							// advanceRing shifts the player to keep its front point fixed only
							// while crossRing is set; the next step waits moveDelays[moveStep].
							if (turn != 0) {
								this.advanceRing(turn, crossRing >= 0);
								lastTurnDir = 0;
								moveCountdown = moveDelays[moveStep];
								playMoveCue();
								movedThisTick = true;
								++moveStep;
							}

							// In normal play a reached targetRing and a reached speedLimit are
							// both cleared; chase modes keep them.
							if (this.state == 10) {
								if (chaseMode == 1) {
									if (ringOffset == 4) {
										;
									}
								} else if (chaseMode == 2) {
									if (ringOffset == 4) {
										;
									}
								} else {
									if (targetRing == ringOffset) {
										targetRing = -1;
									}

									if (speed == speedLimit) {
										speedLimit = -1;
									}
								}
							}

							break;
						}
						case 12:
							// Walks the heading one ring index per tick toward targetRing the
							// short way round: from 3 to 18 the forward distance is 15, over half
							// of 22, so it steps backward.
							if (--moveCountdown <= 0) {
								moveCountdown = 1;
								braking = true;
								int distance = targetRing - ringPos;
								if (distance < 0) {
									distance += ringSize;
								}

								int dir = distance <= ringSize >> 1 ? 1 : -1;

								// skip ring positions that are not valid stops
								do {
									ringPos = this.advanceRing(dir, true);
									ringOffset = 0;
								} while ((1 << ringPos & 0x57aaf5) <= 0);

								movedThisTick = true;
								// On arrival the new side's startRing plus offset 4 equals the
								// targetRing changeSide set, so the heading index does not jump.
								if (ringPos == targetRing) {
									side = nextSide;
									ringPos = startRing[side];
									ringOffset = 4;
									speedLimit = savedSpeed;
									crossRing = -1;
									targetRing = -1;
									routeCache = null;
									world.setSide(side);
									this.state = 10;
								}

								playMoveCue();
							}
							break;
						case 13:
							// Airborne: gravity of 24 per tick; landing returns to state 10 and
							// starts landingTimer, which scores 100 five ticks later.
							this.verticalSpeed -= 24;
							if (this.altitude <= 0 && this.verticalSpeed <= 0) {
								landingTimer = 5;
								this.altitude = 0;
								this.verticalSpeed = 0;
								this.state = 10;
							}
							break;
						default:
							break;
					}

					// Two sub-steps per tick, each moving by the full velocity and running every
					// probe, so collisions are checked at half the tick's travel.
					this.steerNext();
					this.steerNext();
					if (movedThisTick) {
						this.snapToGrid();
					}

					if (this.state < 90) {
						if (this.route != null) {
							int progress = this.routeProgress();
							if (hintPending && progress >= hintDistance) {
								world.showHint(0);
								hintPending = false;
							}
						}

						if (braking && !wasBraking) {
							world.playSound(13, 0);
						}

						if (landingTimer > 0 && --landingTimer <= 0) {
							world.addScore(100);
						}

						// A successful fire sets throwCooldown to 4; the shot appears two ticks
						// later, when the countdown reaches 2.
						if (throwCooldown > 0) {
							--throwCooldown;
						} else if (firePressed && world.tryFire()) {
							throwCooldown = 4;
						}

						if (throwCooldown == 2) {
							Actor shot = allocActor();
							shot.setType(1, 0);
							int angle = burstDir[side];
							shot.velX = sinTable[angle] * 180 >> 6;
							shot.velY = -(cosTable[angle] * 180 >> 6);
							int pos = ringPos + ringOffset;
							// Subtracting one velocity step means the shot's first update brings
							// it to the spawn point.
							shot.posX = this.posX + (spawnX[pos] - pathOffX[pos] << 5) - shot.velX;
							shot.posY = this.posY + (spawnY[pos] - pathOffY[pos] << 5) - shot.velY;
							shot.state = 20;
							world.playSound(-1, 0);
						}

						firePressed = false;
					}
				}
				break;
			}
			case 1: {
				this.update(paused);
				// Shots die once they leave proximity.
				if (!this.nearPlayer) {
					this.dead = true;
				}

				if (!this.dead && !paused) {
					if (this.state == 21) {
						this.verticalSpeed -= 8;
						if (this.altitude <= 0) {
							this.altitude = 0;
							this.verticalSpeed = 0;
							this.state = 0;
						}
					}

					if (this.state == 20) {
						nearEnd = ++this.stateCount >= 14;
						// Cells at the shot's raw position: 15 and 17 end it, 17 also hits the
						// tile, 16 tries to use the tile, and 13 or a refused tile use bounces it
						// with a sound. Any other code runs the hit test.
						switch (this.probeAt(0)) {
							case 13:
								break;
							case 17:
								world.hitTile(this.probedX, this.probedY, 0);
								// falls through
							case 15:
								this.dead = true;
								break actorSwitch;
							case 16: {
								int[] tile = world.tileInfoAt(this.posX, this.posY);
								if (world.useTile(tile, 1)) {
									GameWorld.placeOnTile(spawnEffect(null, 1), tile);
									this.knockBack();
									break actorSwitch;
								}
								break;
							}
							default: {
								this.computeSearchBox();
								Actor target = this.findTarget(236);
								// A scripted target whose header byte 8 is 0 lets the shot pass.
								if (target != null && target.type >= 5 && target.data[0][8] == 0) {
									target = null;
								}

								if (target != null) {
									boolean bounce = true;
									// Bonuses are collected once, moving to the next frame and
									// state 40, and a refused bonus bounces the shot. Type 3 items
									// are collected but still bounce it. Type 7 absorbs the shot
									// only if it has a hit script; other types always absorb it,
									// and type 6 leaves on the next cull.
									if (target.type == 2) {
										if (target.state != 40 && world.collectBonus(target.bonusValue)) {
											spawnEffect(target, 1);
											target.frame++;
											target.state = 40;
											bounce = false;
										}
									} else if (target.type == 3) {
										if (target.state != 40) {
											world.collectItem(target.subType);
											target.frame++;
											target.state = 40;
										}
									} else if (target.type == 7) {
										if (target.startScript(2)) {
											spawnEffect(target, 3);
											bounce = false;
										}
									} else {
										spawnEffect(target, 3);
										target.startScript(2);
										if (target.type == 6) {
											target.removeNextTick = true;
										}

										if (!target.canFinish()) {
											world.playSound(11, 0);
										}

										bounce = false;
									}

									if (bounce) {
										world.playSound(11, 0);
										this.knockBack();
									} else {
										this.dead = true;
									}
								}
								break actorSwitch;
							}
						}
						world.playSound(11, 0);
						this.knockBack();
					}
				}
				break;
			}
			case 5:
			case 6:
			case 7: {
				// State 0 waits until near and runs the start script, then a route script is
				// looked up in the same tick; states 0 and 1 both reach that lookup, while state 2
				// only keeps running. wakeFlag counts as near.
				boolean conditionMet = false;
				this.update(paused);
				this.nearPlayer = this.nearPlayer || this.wakeFlag;
				scriptStep: {
					switch (this.state) {
						case 0:
							if (this.nearPlayer) {
								this.startScript(0);
								this.state = 1;
								break;
							}
							break actorSwitch;
						case 1:
							break;
						case 2:
							if (!this.nearPlayer) {
								// A type-7 actor running its data[4] script on the player's
								// route stays active after leaving proximity.
								if (this.type != 7 || !this.sameRoute || this.script != this.data[4]) {
									this.dead = true;
									break actorSwitch;
								}

								this.nearPlayer = true;
							}
							break scriptStep;
						default:
							break scriptStep;
					}

					if (!this.nearPlayer) {
						break actorSwitch;
					}

					// On the player's route, type 5 just moves to state 2; others look up their
					// route script. While the current script still runs, only its first condition
					// is tested, and a pass makes this tick run with jumps skipped; otherwise the
					// route script replaces it.
					if (this.sameRoute) {
						if (this.type != 5) {
							byte[] next = this.pickScript(1);
							if (next != null) {
								if (this.script != null && this.scriptPos < this.script.length) {
									if (this.evalCondition(next, 0, true) != 0) {
										conditionMet = true;
									}
								} else {
									if (this.type == 7 && next == this.data[4]) {
										// A type-7 actor starting its row 4 script records a hint
										// point 1500 before its progress. On the hint route a new
										// point replaces a pending one only if nearer, and with
										// none pending only if more than 6000 past the last.
										int distance = this.routeProgress() - 1500;
										boolean record = true;
										if (this.route == hintRoute) {
											if (!hintPending) {
												if (distance <= hintDistance + 6000) {
													record = false;
												}
											} else if (distance > hintDistance) {
												record = false;
											}
										}

										if (record) {
											hintRoute = this.route;
											hintDistance = distance;
											hintPending = true;
										}
									}

									this.setScript(next);
									this.state = 2;
								}
							}
						} else {
							this.state = 2;
						}
					}
				}
				this.runScript(paused, conditionMet);
				break;
			}
			case 8:
				this.update(paused);
				// Bonus actors run their start script once when first near.
				if (this.state == 0 && this.nearPlayer) {
					this.startScript(0);
					this.state = 1;
				}
				break;
			default:
				this.update(paused);
				break;
		}

		if (this.type == -1) {
			this.visible = this.state != 91;
		} else {
			// Non-player actors that died, or left proximity outside a pause, become invisible and
			// skip the list; the rest take visibility from drawFrame called with no Graphics at
			// the spot drawAll uses.
			if (this.dead || !this.nearPlayer && !paused) {
				this.visible = false;
				return;
			}

			int offsetX;
			int offsetY;
			if (this.type < 5) {
				offsetX = widths[this.type][this.subType];
				offsetY = heights[this.type][this.subType];
			} else {
				offsetX = this.data[0][5];
				offsetY = this.data[0][6];
			}

			int drawX = this.pixelX - offsetX * 24 / 32;
			int drawY = this.pixelY - offsetY * 24 / 32;
			int frameNo = this.frame;
			if (this.track != null) {
				frameNo = this.track.step;
			}

			this.visible = baseSprite.drawFrame(null, drawX, drawY, frameNo + this.spriteBase);
		}

		if (this.visible) {
			// insert into the sorted draw list
			Actor previous = null;
			Actor current = firstActor;
			int order = 0;
			while (true) {
				if (current != null) {
					// Effects go after other actors and blockers before non-blockers; otherwise
					// sides 0 and 2 compare posX + posY and sides 1 and 3 compare posY, with ties
					// after. On side 0, (100, 200) against (150, 100) gives 50, so it goes after
					// that entry.
					if (this.isEffect() && !current.isEffect() || !this.isBlocker() && current.isBlocker()) {
						order = 1;
					} else if (!this.isEffect() && current.isEffect() || this.isBlocker() && !current.isBlocker()) {
						order = -1;
					} else if (side != 0 && side != 2) {
						order = 0;
					} else {
						order = this.posX - current.posX + (this.posY - current.posY);
					}

					if (order == 0) {
						order = this.posY - current.posY;
					}
				}

				if (current == null || order < 0) {
					break;
				}

				previous = current;
				current = current.nextActor;
			}

			this.nextActor = current;
			if (previous == null) {
				firstActor = this;
				return;
			}

			previous.nextActor = this;
		}
	}

	private boolean isBlocker() {
		// Type 8 actors and three type-5 subTypes sort before the other actors in the draw list.
		return this.type == 8 || this.type == 5 && (this.subType == 23 || this.subType == 28 || this.subType == 29);
	}

	private boolean isEffect() {
		return this.type == 0;
	}

	/**
	 * Must follow resetPlayer, which turns replay off and rewinds replayIndex and replayTick.
	 */
	public static void setReplay(short[] replay) {
	    replayData = replay;
	    replayActive = true;
	}
	
	/**
	 * One steering sub-step: sets velocity from heading and speed and moves; for states 10 and 13
	 * it keeps the player near its route, and state 10 then runs pickups, lane nudges, the front
	 * and body probes and hit tests in that order.
	 */
	private void steerNext() {
		if (this.state >= 90) {
			return;
		}
		int angle = ringAngles[ringPos + ringOffset];
		this.velX = sinTable[angle] * speed >> 6;
		this.velY = -(cosTable[angle] * speed >> 6);
		if (crossRing >= 0) {
			int crossAngle = ringAngles[crossRing];
			int crossX = sinTable[crossAngle] * speed >> 6;
			int crossY = -(cosTable[crossAngle] * speed >> 6);
			// Halving and adding averages the velocities of the two headings.
			this.velX = (this.velX >> 1) + (crossX >> 1);
			this.velY = (this.velY >> 1) + (crossY >> 1);
		}

		this.update(false);
		if (this.state != 10 && this.state != 13) {
			return;
		}

		int shift = 0;
		// Outside turnMin to turnMax, state 10 gets a lane nudge while state 13 has posX pulled
		// back by the excess.
		if (this.route != null) {
			int offset = GameWorld.routeOffset(this.route, this.posX, this.posY, 0, 0);
			if (this.state == 10) {
				if (offset < turnMin) {
					shift = -1;
				} else if (offset > turnMax) {
					shift = 1;
				}
			} else if (offset < turnMin) {
				this.posX += offset - turnMin;
			} else if (offset > turnMax) {
				this.posX += offset - turnMax;
			}
		}

		if (this.state != 10) {
			return;
		}

		this.computeSearchBox();
		// One pickup per sub-step; marking it dead lets the next pool sweep remove it.
		Actor pickup = this.findTarget(16);
		if (pickup != null) {
			world.pickUp(pickup.subType);
			pickup.dead = true;
		}

		// The anchor cell nudges the lane when the route gave no nudge; fall cells end the
		// sub-step.
		int cell = this.probeAt(1);
		if (shift == 0) {
			switch (cell) {
				case 1:
					shift = 1;
					break;
				case 2:
					shift = -1;
					break;
				case 3:
				case 4:
					shift = 1;
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 19:
					this.fall();
					return;
				default:
					break;
			}
		}

		if (side == 2 || side == 3) {
			shift = -shift;
		}

		// A nudge of -1 applies only from ringOffset 4 or more and +1 only from 4 or less, so a
		// nudge never ends more than one step past 4; the posY change cancels part of this
		// sub-step's motion.
		if (shift < 0) {
			if (ringOffset < 4) {
				shift = 0;
			} else if (side != 1 && side != 3) {
				this.posY -= this.velX + this.velY;
			} else {
				this.posY -= this.velY;
			}
		} else if (shift > 0) {
			if (ringOffset > 4) {
				shift = 0;
			} else if (side != 1 && side != 3) {
				this.posY -= this.velX + this.velY;
			} else {
				this.posY -= this.velY;
			}
		}

		if (shift != 0) {
			// The nudge arms turnHold against steering straight back, since lastTurnDir becomes
			// the opposite direction.
			turnHold = 5;
			lastTurnDir = -shift;
			ringOffset += shift;
			moveStep = 0;
			playMoveCue();
			movedThisTick = true;
		}

		// Front cell: 0 and 1 are clear, some codes crash only on one side, 18 hits the tile, and
		// unlisted codes crash.
		switch (this.probeAt(0)) {
			case 0:
			case 1:
				break;
			case 2:
				if (side == 2) {
					this.crash(null);
				}
				break;
			case 3:
			case 4:
				if (side == 3) {
					this.crash(null);
				}
				break;
			case 5:
			case 6:
				if (side == 1) {
					this.crash(null);
				}
				break;
			case 7:
				if (side == 0) {
					this.crash(null);
				}
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 19:
				this.fall();
				return;
			case 18:
				world.hitTile(this.probedX, this.probedY, 1);
				break;
			default:
				this.crash(null);
				return;
		}

		// Raw-position cell: fall cells end the sub-step; otherwise an obstacle crashes the
		// player, a bonus of subType 0 launches a jump and subType 1 makes it fall.
		switch (this.probeAt(2)) {
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 19:
				this.fall();
				return;
			default:
				Actor obstacle = this.findTarget(236);
				if (obstacle != null) {
					this.crash(obstacle);
					return;
				}

				Actor bonus = this.findTarget(256);
				if (bonus != null) {
					switch (bonus.subType) {
						case 0:
							// Both scale with speed: at 70, verticalSpeed is 80 + 40 * 50 / 100 =
							// 100 and speed rises by 60 * 50 / 100 = 30 to 100.
							this.verticalSpeed = 80 + 40 * (speed - 20) / 100;
							speed += 60 * (120 - speed) / 100;
							this.state = 13;
							return;
						case 1:
							this.fall();
							break;
						default:
							break;
					}
				}
				return;
		}
	}
	
	/**
	 * Moves the heading index by delta, wrapping within the ring, and adds delta to ringOffset
	 * without wrapping; the side walk resets ringOffset after each call. With moveActor the
	 * position shifts so the front point from pathX and pathY stays where it was.
	 */
	private int advanceRing(int delta, boolean moveActor) {
		int from = ringPos + ringOffset;
		int to = from + delta;
		if (to < 0) {
			to = ringSize - 1;
		} else if (to >= ringSize) {
			to = 0;
		}

		if (moveActor) {
			int dx = pathX[from] + pathOffX[to] - (pathX[to] + pathOffX[from]);
			int dy = pathY[from] + pathOffY[to] - (pathY[to] + pathOffY[from]);
			this.posX += dx << 5;
			this.posY += dy << 5;
		}

		ringOffset += delta;
		return to;
	}
	
	private static void resetSteer() {
		turnInput = 0;
		speedInput = 0;
	}
	
	public static void updateAll(boolean paused) {
		if (!paused) {
			stepTrack.advance();
		}
		
		// Clearing the list head drops last frame's entries; ticks after this rebuild the list.
		firstActor = null;
		player.tick(paused);
		if (!paused) {
			// Input gathered by applyDirection is consumed by one player tick.
			resetSteer();
		}
	}
	
	/**
	 * Steers to ringOffset 4 and lowers speed by 14 per tick to 16, or to 0 in hard mode, where
	 * the limit also becomes the minimum.
	 */
	public static void startChase(boolean boss) {
		targetRing = 4;
		speedLimit = hardMode ? 0 : 16;
		chaseMode = boss ? 1 : 2;
	}
	
	/**
	 * Calls in one tick add up: on side 0, keys 0 and 2 together give speedInput 1 and turnInput
	 * -1.
	 */
	public static void applyDirection(int dir) {
		speedInput += speedByKey[side][dir];
		turnInput += turnByKey[side][dir];
	}
	
	/**
	 * Puts the player at the side's start heading with offset 4, speed 60 and no limit, target,
	 * steering or cooldown, then refreshes it without moving.
	 */
	public static void startLevel(int startSide) {
		side = startSide;
		ringPos = startRing[startSide];
		crossRing = -1;
		turnDir = 0;
		turnHold = 0;
		moveStep = 0;
		ringOffset = 4;
		targetRing = -1;
		speed = 60;
		speedLimit = -1;
		resetSteer();
		braking = false;
		firePressed = false;
		landingTimer = 0;
		throwCooldown = 0;
		chaseMode = 0;
		playMoveCue();
		player.state = 10;
		player.update(true);
	}
	
	/**
	 * Saves speed for after the corner, limits it to 40, steers to offset 4 and stops near actors
	 * of type 5 or more with that subType.
	 */
	public static void approachCorner() {
		savedSpeed = speed;
		speedLimit = 40;
		targetRing = 4;
		player.state = 11;
		int i = actorCount;

		while (--i >= 0) {
			Actor actor = actorPool[i];
			if (actor.nearPlayer && actor.type >= 5 && actor.subType == 56) {
				actor.stopMotion();
				actor.script = null;
			}
		}
	}

	public static void changeSide(int side) {
		player.route = null;
		player.routeDir = -1;
		nextSide = side;
		if (side == Actor.side) {
			speedLimit = savedSpeed;
			targetRing = -1;
			world.setSide(Actor.side);
			player.state = 10;
		} else {
			// Folds ringOffset into ringPos and blends that heading: ringPos 3 with ringOffset 4
			// starts the walk at 7.
			crossRing = ringPos += ringOffset;
			ringOffset = 0;
			targetRing = startRing[nextSide] + 4;
			speed = 32;
			moveCountdown = 0;
			player.state = 12;
			playMoveCue();
		}

	}
	
	private static void playMoveCue() {
		// Offset 4 plays moveTrackB, any other offset moveTrackA, at speed 3.
		byte[] steps = ringOffset == 4 ? moveTrackB : moveTrackA;
		stepTrack.play(steps, 3);
	}
	
	/**
	 * Must run first: fills the pool with fresh objects, starts flashTrack and cueTrack and builds
	 * the 18 shared tracks.
	 */
	public static void initialize(GameWorld world) {
    Actor.world = world;
		int i = actorPool.length;
		while (--i >= 0) {
			actorPool[i] = new Actor();
		}

		flashTrack.play(idleTrack, 1);
		cueTrack.play(bubbleTrack, 1);
		i = trackPool.length;

		while (--i >= 0) {
			trackPool[i] = new Track();
			trackPool[i].play(trackSpecs[i], trackSpeeds[i]);
		}

	}

	/**
	 * Hands out the next pooled object as live without resetting it, so callers follow with
	 * setType.
	 */
	public static Actor allocActor() {
		return actorPool[actorCount++];
	}
	
	/**
	 * An effect that dies after delayFrames ticks, placed 32 units below its owner; with no owner
	 * the caller positions it, as the tile-use case does with placeOnTile.
	 */
	public static Actor spawnEffect(Actor owner, int subType) {
		Actor actor = allocActor();
		actor.setType(0, subType);
		if (owner != null) {
			actor.posX = owner.posX + (spawnOffsetX[subType] << 5);
			actor.posY = owner.posY + 32;
		}

		actor.delay = delayFrames[subType];
		return actor;
	}
	
	/**
	 * Empties the pool, turns replay off, drops any hint and makes the player type -1.
	 */
	public static Actor resetPlayer() {
		actorCount = 0;
		replayIndex = 0;
		replayTick = 0;
		replayActive = false;
		hintRoute = null;
		hintPending = false;
    player.setType(-1, 0);
		return player;
	}
	
	public static void updateActors(boolean paused, boolean chase) {
		int i;
		Actor actor;
		// Chases and pauses freeze the shared animations.
		if (!paused && !chase) {
			flashTrack.advance();
			cueTrack.advance();
			i = trackPool.length;

			while (--i >= 0) {
				trackPool[i].advance();
			}
		}

		// Scanning downward makes swap removal work: the actor swapped in from the end was ticked
		// earlier in the scan or spawned during it. Actors spawned during the scan sit past the
		// starting count and are not ticked by it.
		i = actorCount;

		while (--i >= 0) {
			(actor = actorPool[i]).tick(paused);
			if (actor.dead) {
				actorPool[i] = actorPool[--actorCount];
				actorPool[actorCount] = actor;
			}
		}

	}
	
	/**
	 * Removes actors flagged removeNextTick and scripted actors on the player's route within 1200
	 * of the route line, from 800 behind to under 3300 ahead of the player along the side.
	 * Survivors near the player get wakeFlag, so they count as near on their next tick.
	 */
	public static void cullActors() {
		int i = actorCount;

		while (--i >= 0) {
			Actor actor = actorPool[i];
			if (actor.removeNextTick) {
				actor.dead = true;
			} else if (actor.type >= 5 && actor.route == player.route) {
				int distance = actor.routeDistance();
				int ahead = dirX[side] * (actor.posX - player.posX) + dirY[side] * (actor.posY - player.posY);
				if (distance <= 1200 && ahead >= -800 && ahead < 3300) {
					actor.dead = true;
				}
			}

			if (actor.dead) {
				actorPool[i] = actorPool[--actorCount];
				actorPool[actorCount] = actor;
				continue;
			}

			if (actor.nearPlayer) {
				actor.wakeFlag = true;
			}
		}
	}
	
	// draws the actors in draw list order
	public static void drawAll(Graphics g) {
		// Clips to the 108 by 110 view; later list entries draw over earlier ones.
		g.setClip(Sprite.viewX, Sprite.viewY, 108, 110);

		for (Actor actor = firstActor; actor != null; actor = actor.nextActor) {
			int x = actor.pixelX;
			int y = actor.pixelY;
			if (actor.type != -1) {
				int offsetX;
				int offsetY;
				if (actor.type < 5) {
					offsetX = widths[actor.type][actor.subType];
					offsetY = heights[actor.type][actor.subType];
				} else {
					offsetX = actor.data[0][5];
					offsetY = actor.data[0][6];
				}

				int drawX = x - offsetX * 24 / 32;
				int drawY = y - offsetY * 24 / 32;
				int frameNo = actor.frame;
				if (actor.track != null) {
					frameNo = actor.track.step;
				}

				if (frameNo >= 0) {
					int spriteFrame = frameNo + actor.spriteBase;
					baseSprite.drawFrame(g, drawX, drawY, spriteFrame);

					if (actor.type == 5 && actor.subType == 27) {
						// three digit counter
						drawX += 3;
						drawY += 4;
						int digits = 3;
						int divisor = 100;
						int value = actor.bonusValue;
						while (--digits >= 0) {
							int digit = value / divisor;
							counterSprite.drawFrame(g, drawX, drawY, digit);
							value -= digit * divisor;
							drawX += 4;
							divisor /= 10;
						}
					}
				}
			} else {
				// The player is drawn from layered sprite sets using its heading index as the
				// frame, offset by the shadow tables while in play.
				int pos = ringPos + ringOffset;
				if (actor.state < 90) {
					x -= shadowX[pos];
					y -= shadowY[pos];
				}

				if (actor.state != 10 && actor.state != 12 && actor.state != 11 && actor.state != 13) {
					if (actor.state != 14 && actor.state != 15) {
						if (actor.state == 90) {
							drawSprites[5].drawFrame(g, x, y, 0);
						}
					} else {
						drawSprites[0].drawFrame(g, x, y, pos);
						if (flashTrack.step > 0 && speed > 0) {
							drawSprites[-1].drawFrame(g, x, y, pos);
						}

						drawSprites[-1 + stepTrack.step].drawFrame(g, x, y, pos);
					}
				} else {
					drawSprites[0].drawFrame(g, x, y, pos);
					if (flashTrack.step > 0 && !braking) {
						drawSprites[-1].drawFrame(g, x, y, pos);
					}

					if (throwCooldown > 0) {
						drawSprites[4 + flickerPhase[throwCooldown]].drawFrame(g, x, y, pos);
					} else {
						drawSprites[3].drawFrame(g, x, y, pos);
					}

					// The leg frame follows stepTrack only while not braking, above speed 20 and
					// not airborne.
					int legFrame = !braking && speed != 20 && actor.state != 13 ? stepTrack.step : 0;
					drawSprites[legFrame + 1].drawFrame(g, x, y, pos);
				}
			}
		}

	}
	
	/**
	 * Fills up to three sprite versions, all of them when only is negative, using a sprite made
	 * from the loaded picture where no cached image exists.
	 */
	private static void loadSpriteSet(Sprite[] sprites, int only, int frameWidth, int frameHeight, int extra) {
		for (int i = 0; i < 3; ++i) {
			sprites[i] = null;
		}

		GameEngine.freeMemory();
		Picture picture = Picture.load(world);
		Sprite shared = Sprite.create(picture, frameWidth, frameHeight, 0);

		for (int i = 0; i < 3; ++i) {
			if (only < 0 || i == only) {
				int[] cached = imageCache[i];
				if (cached == null && shared != null) {
					sprites[i] = shared;
				} else {
					byte[] imageData = null;
					Image image = Image.createImage(imageData, 0, imageData.length);
					sprites[i] = new Sprite(image, frameWidth, frameHeight, 0);
				}

				if (cached == null) {
					shared = sprites[i];
				}
			}
		}

	}
	
	/**
	 * Loads the sprite sets from the actors pack, three versions each: six drawing sets, tile
	 * sprites and counter digits. Set 5 gets -12 offsets and the others take frame tables from
	 * frameSets.
	 */
	public static void loadSprites(int level) {
		drawSprites = null;
		baseSprite = null;
		extraSprite = null;
		counterSprite = null;
		GameEngine.freeMemory();
		((GameEngine) world).openPack("/actors.bin");

		for (int set = 0; set < 5; ++set) {
			loadSpriteSet(spriteTable[set], -1, 0, 0, 0);
		}

		loadSpriteSet(spriteTable[5], -1, 21, 16, 0);
		loadSpriteSet(tileSprites, -1, 0, 0, 0);
		loadSpriteSet(hudSprites, -1, 3, 5, 0);

		for (int version = 0; version < 3; ++version) {
			for (int set = 0; set < 6; ++set) {
				if (set == 5) {
					spriteTable[set][version].offsetX = -12;
					spriteTable[set][version].offsetY = -12;
				} else {
					spriteTable[set][version].table = frameSets[set];
				}
			}

			tileSprites[version].table = defaultFrameSet;
		}

		((GameEngine) world).closePack();
		GameEngine.freeMemory();
	}
	
	/**
	 * Selects the drawing sprites for stage; boss levels allow -6000 to 4500 around the route
	 * instead of -1800 to 6000.
	 */
	public static void setLevel(int stage, int variant, boolean boss) {
		Actor.stage = stage;
		Actor.variant = variant;
		hardMode = boss;
		turnMin = boss ? -6000 : -1800;
		turnMax = boss ? 4500 : 6000;
		drawSprites = new Sprite[6];

		for (int i = 0; i < 6; ++i) {
			drawSprites[i] = spriteTable[i][stage];
		}

		baseSprite = tileSprites[stage];
		counterSprite = hudSprites[stage];
	}
}
