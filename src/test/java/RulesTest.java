/*
 * Checks GameWorld's rules directly: route offsets, deliveries at a door, bonus and bag limits,
 * the solid map edge, and the level restart when the last life goes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
{
	@Test
	public void routeOffsetIsPositiveUpOrUpLeftAndABoxCountsByItsNearestEdge()
	{
		int[] across = {1, 1000, 5000, 9000};
		// Direction 1 counts only y: 5000 - 4700 = 300. With h 400 the half size is 200, which
		// leaves 100; with h 800 the half size is 400, which takes in all of -300.
		assertEquals(300, GameWorld.routeOffset(across, 4000, 4700, 0, 0));
		assertEquals(-300, GameWorld.routeOffset(across, 4000, 5300, 0, 0));
		assertEquals(100, GameWorld.routeOffset(across, 4000, 4700, 0, 400));
		assertEquals(0, GameWorld.routeOffset(across, 4000, 5300, 0, 800));

		int[] diagonal = {2, 1000, 5000, 9000};
		// Direction 2 adds x: (5000 - 4700) + (1000 - 800) = 500.
		assertEquals(500, GameWorld.routeOffset(diagonal, 800, 4700, 0, 0));
		assertEquals(-500, GameWorld.routeOffset(diagonal, 1200, 5300, 0, 0));
		assertEquals(300, GameWorld.routeOffset(diagonal, 800, 4700, 400, 400));
	}

	@Test
	public void aDoorTakesOnlyTheDeliveriesItHasLeft()
	{
		GameEngine engine = Emulator.play();
		// The house at P 14 holds two deliveries, so taking both scores 200 and leaves none.
		int[] house = engine.plots[1];
		assertTrue(engine.useTile(house, 2));
		assertFalse(engine.useTile(house, 1));
		assertEquals(200, engine.score);
		// (0, 0) lies in no plot, so the shared empty plot comes back and refuses.
		assertFalse(engine.useTile(engine.tileInfoAt(0, 0), 1));
	}

	@Test
	public void bonusesNeedAValueAndTheBagHoldsTwenty()
	{
		GameEngine engine = Emulator.play();
		assertTrue(engine.collectBonus(250));
		assertFalse(engine.collectBonus(-1));
		assertEquals(250, engine.score);

		engine.pickUp(2);
		assertEquals(20, engine.papers);
	}

	@Test
	public void outsideTheMapIsSolid()
	{
		GameEngine engine = Emulator.play();
		assertEquals(14, engine.cellAt(-1, 100));
		assertEquals(14, engine.cellAt(100, GameWorld.ROWS << 10));
		assertEquals(0, engine.cellAt(100, 100));
	}

	@Test
	public void withNoLivesLeftTheLevelStartsAgain()
	{
		GameEngine engine = Emulator.at(25, 0);
		engine.lives = 1;
		Emulator.ticks(engine, 40);
		assertEquals(3, engine.lives);
		assertTrue(engine.player.routeProgress() < 6000);
	}
}
