/*
 * Shares one engine, started by a headless emulator run of the MIDlet. Its loop is halted so that
 * tests call tick themselves, and the helpers reset the level, place the rider and step ticks.
 */
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet once in MicroEmulator, as Headless does, with the test JAD; the tests then
// stop its loop and tick the engine themselves.
final class Emulator
{
	private static GameEngine engine;

	// The options as the MIDlet read them from the test JAD: Hints, Turn-Assist, Boost.
	static boolean[] options;

	static synchronized GameEngine engine()
	{
		if (engine == null)
		{
			// Runs only on the first call. It then polls every 100 ms, for up to about 10 s, for
			// the MIDlet's current screen.
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
			                            "src/test/resources/options.jad", "GameMIDlet"});
			// the emulator shows the MIDlet's screen from its own thread
			for (int wait = 0; engine == null && wait < 100; wait++)
			{
				sleep(100);
				if (MIDletBridge.getCurrentMIDlet() != null)
				{
					engine = (GameEngine) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				}
			}
			engine.stop();
			// Read now, before play() overwrites these statics.
			options = new boolean[] {engine.hintsDisabled, Actor.turnAssist, Actor.boostEnabled};
		}
		return engine;
	}

	// The level afresh for play, with the JAD's defaults.
	static GameEngine play()
	{
		GameEngine engine = engine();
		// The options are set back to off and the score to 0, since beginLevel keeps the score.
		engine.hintsDisabled = false;
		Actor.turnAssist     = false;
		Actor.boostEnabled   = false;
		engine.score         = 0;
		engine.hint          = -1;
		engine.paused        = false;
		engine.beginLevel(0, false);
		return engine;
	}

	private static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	// Puts the rider on the first street, P cells along and offset units across its line.
	static GameEngine at(int p, int offset)
	{
		GameEngine engine = play();
		// Same formula as the placements in beginLevel, but the offset is in map units rather than
		// quarter cells, so -1400 puts the rider 1400 units down-right of the line.
		engine.player.moveTo(GameWorld.ROUTES[0][1] + (p << 10) - offset, GameWorld.ROUTES[0][2] - (p << 10), false);
		Actor.startLevel(0);
		return engine;
	}

	static int offset(GameEngine engine)
	{
		return GameWorld.routeOffset(engine.player.route, engine.player.posX, engine.player.posY, 0, 0);
	}

	static void ticks(GameEngine engine, int n)
	{
		while (--n >= 0) engine.tick();
	}
}
