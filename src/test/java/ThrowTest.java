/*
 * Throws one paper from set points on the first street. It checks the score, the bag going from 10
 * to 9, a window turning into wall, and the bag when empty or refilled by a pickup.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThrowTest
{
	// Fires one paper from P cells along the first street and returns the points it made.
	private static int throwFrom(int p, int offset)
	{
		GameEngine engine = Emulator.at(p, offset);
		// Sets the fire flag directly rather than through a key, and gives the paper six ticks to
		// land.
		Actor.firePressed = true;
		Emulator.ticks(engine, 6);
		assertEquals(9, engine.papers);
		return engine.score;
	}

	@Test
	public void papersScoreOnDoorsWindowsBonusesAndItems()
	{
		assertEquals(100, throwFrom(5, 0));
		assertEquals(50, throwFrom(6, 0));
		assertEquals(250, throwFrom(7, -512));
		assertEquals(50, throwFrom(10, 0));
	}

	@Test
	public void aBrokenWindowBecomesWall()
	{
		GameEngine engine = Emulator.at(6, 0);
		// Column 13, row 42 is the window cell stamped for the house at P 6.
		int window = engine.cellAt(13 << 10, 42 << 10);
		Actor.firePressed = true;
		Emulator.ticks(engine, 8);
		assertEquals(17, window);
		assertEquals(15, engine.cellAt(13 << 10, 42 << 10));
	}

	@Test
	public void aFenceScoresNothing()
	{
		assertEquals(0, throwFrom(17, -512));
	}

	@Test
	public void anEmptyBagThrowsNothing()
	{
		GameEngine engine = Emulator.at(5, 0);
		engine.papers = 0;
		Actor.firePressed = true;
		Emulator.ticks(engine, 8);
		assertEquals(0, engine.score);
		assertEquals(0, engine.papers);
	}

	@Test
	public void ridingOverAPickupRefillsTheBag()
	{
		GameEngine engine = Emulator.at(1, 0);
		engine.papers = 0;
		Emulator.ticks(engine, 30);
		// 5 papers is what pickUp adds for subType 0: 5 * (0 + 1).
		assertEquals(5, engine.papers);
	}
}
