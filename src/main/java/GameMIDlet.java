/*
 * Builds the engine once and sets its hints off, or turn assist or boost on, only for the exact
 * JAD values "off" or "on". It shows the engine, then starts or stops its loop as the host starts,
 * pauses or destroys the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	private GameEngine engine;

	protected void startApp()
	{
		if (engine == null)
		{
			engine = new GameEngine();
			engine.hintsDisabled = "off".equals(getAppProperty("Hints"));
			Actor.turnAssist     = "on".equals(getAppProperty("Turn-Assist"));
			Actor.boostEnabled   = "on".equals(getAppProperty("Boost"));
			Display.getDisplay(this).setCurrent(engine);
		}

		engine.start();
	}

	protected void pauseApp()
	{
		engine.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		engine.stop();
	}
}
