/*
 * Checks scripted actors through whole ticks. Each test puts the rider at a point on the first
 * street, runs the engine, and reads the score, hint, lives or a house's subscriber flag. The last
 * test runs the same spot twice, with hints on and then off, so only the lives differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorsTest
{
	@Test
	public void partnerFortyEightHandsItsScriptToFortyNine()
	{
		GameEngine engine = Emulator.at(20, 0);
		Emulator.ticks(engine, 40);
		assertEquals(30, engine.score);
	}

	@Test
	public void theWalkerScoresAndGoesInWhileTheCrossingVehicleIsHinted()
	{
		GameEngine engine = Emulator.at(28, 0);
		boolean hinted = false;
		for (int i = 0; i < 25; i++)
		{
			engine.tick();
			hinted |= engine.hint == 0;
		}
		assertTrue(hinted);
		assertEquals(50, engine.score);
		assertEquals(0, engine.plots[3][6]);
	}

	@Test
	public void aVehicleWithAHintedFinishCostsNoLifeUnlessHintsAreOff()
	{
		GameEngine engine = Emulator.at(19, -1400);
		Emulator.ticks(engine, 20);
		assertEquals(3, engine.hint);
		assertEquals(3, engine.lives);
		assertEquals(100, engine.score);

		engine = Emulator.at(19, -1400);
		engine.hintsDisabled = true;
		Emulator.ticks(engine, 20);
		assertEquals(-1, engine.hint);
		assertEquals(2, engine.lives);
	}
}
