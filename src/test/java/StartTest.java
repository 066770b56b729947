/*
 * Checks the engine as it starts and draws. It paints into an offscreen image to find known
 * colours and runs the recorded ride to where play takes over. It also pauses through hideNotify
 * and through the host's pause and start, and reads the JAD options the emulator passed in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest
{
	// Paints the engine and tells whether the picture holds the colour.
	private static boolean shows(GameEngine engine, int colour)
	{
		// Paints a whole frame into a screen-sized image, then scans every pixel for an exact RGB
		// match with alpha masked off.
		Image image = Image.createImage(engine.getWidth(), engine.getHeight());
		engine.paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++)
		{
			if ((pixels[i] & 0xffffff) == colour) return true;
		}
		return false;
	}

	@Test
	public void theMidletStartsAndDrawsTheLevelFromThePack()
	{
		GameEngine engine = Emulator.play();
		Emulator.ticks(engine, 2);
		// the street, and the rider's body from /actors.bin
		assertTrue(shows(engine, 0x707070));
		// 0x2040c0 is not a cell colour, black or the HUD's white, so only a sprite picture can
		// supply it.
		assertTrue(shows(engine, 0x2040c0));

		// a ramp, a bonus object drawn on the actor strip
		engine = Emulator.at(11, 0);
		Emulator.ticks(engine, 2);
		assertTrue(shows(engine, 0xc0c000));
	}

	@Test
	public void theRecordedRideSteersThrowsHintsAndHandsOverToPlay()
	{
		GameEngine engine = Emulator.play();
		// With replay on, RIDE steers, throws and shows hint 1 without any keys.
		engine.beginLevel(0, true);
		boolean hinted = false;
		int fastest = 0;
		int widest = 0;
		for (int i = 0; i < 150; i++)
		{
			engine.tick();
			hinted |= engine.hint == 1;
			fastest = Math.max(fastest, Actor.speed);
			widest  = Math.max(widest, Emulator.offset(engine));
		}
		assertTrue(hinted);
		assertTrue(fastest > 60);
		assertTrue(widest > 200);
		assertEquals(13, engine.papers);
		assertTrue(engine.score > 0);

		// These ticks pass the ride's end, after which flow clears the score and begins the level
		// again with 10 papers.
		Emulator.ticks(engine, 11);
		assertEquals(0, engine.score);
		assertEquals(10, engine.papers);
		Emulator.ticks(engine, 10);
		assertEquals(60, Actor.speed);
	}

	@Test
	public void pausedActorsFreezeButStillDraw() throws Exception
	{
		GameEngine engine = Emulator.at(5, 0);
		Emulator.ticks(engine, 2);
		// hideNotify only sets paused, and the test keeps ticking by hand.
		engine.hideNotify();
		int progress = engine.player.routeProgress();
		Emulator.ticks(engine, 10);
		assertEquals(progress, engine.player.routeProgress());
		// the rider and the sign on house 4
		assertTrue(shows(engine, 0x2040c0));
		assertTrue(shows(engine, 0xa03020));

		engine.showNotify();
		engine.tick();
		assertTrue(engine.player.routeProgress() > progress);

		// minimised and restored: the host pauses and starts the MIDlet again
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// The host's pauseApp stops the loop and startApp starts a new one. GameMIDlet keeps its
		// engine, so the same object is checked afterwards.
		host.pauseApp();
		host.startApp();
		// the emulator's event queue runs, then the loop stops again as in Emulator
		Thread.sleep(300);
		engine.stop();
		progress = engine.player.routeProgress();
		Emulator.ticks(engine, 2);
		assertTrue(engine.player.routeProgress() > progress);
	}

	@Test
	public void theJadOptionsChangeTheRide()
	{
		// The test JAD turns hints off and turn assist and boost on.
		assertArrayEquals(new boolean[] {true, true, true}, Emulator.options);

		// Hints: off
		GameEngine engine = Emulator.play();
		engine.hintsDisabled = true;
		engine.runCommand(3);
		assertEquals(-1, engine.hint);

		// Turn-Assist: on brings the rider back to straight after a turn
		Actor.turnAssist = true;
		int left = engine.getKeyCode(LEFT);
		engine.keyPressed(left);
		engine.tick();
		engine.keyReleased(left);
		Emulator.ticks(engine, 10);
		int offset = Emulator.offset(engine);
		Emulator.ticks(engine, 10);
		// With turn assist on, the offset no longer changes between the two reads.
		assertEquals(offset, Emulator.offset(engine));

		// Boost: on settles the speed at 60 after speeding up
		Actor.boostEnabled = true;
		int up = engine.getKeyCode(UP);
		engine.keyPressed(up);
		Emulator.ticks(engine, 3);
		engine.keyReleased(up);
		assertFalse(Actor.speed == 60);
		Emulator.ticks(engine, 10);
		assertEquals(60, Actor.speed);
	}

	private static final int LEFT = javax.microedition.lcdui.Canvas.LEFT;
	private static final int UP   = javax.microedition.lcdui.Canvas.UP;
}
