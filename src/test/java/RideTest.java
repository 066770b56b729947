/*
 * Drives the rider with emulated keys and set positions on the first street. It checks speed
 * changes, steering, nudges back from the route band and an edge, a crash, a hole, a ramp, a
 * corner, and the move from the last street to the next level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RideTest
{
	/**
	 * Holds the key that the canvas maps to action for the given number of ticks, then releases
	 * it.
	 */
	private static void hold(GameEngine engine, int action, int ticks)
	{
		int key = engine.getKeyCode(action);
		engine.keyPressed(key);
		Emulator.ticks(engine, ticks);
		engine.keyReleased(key);
	}

	@Test
	public void theArrowsSpeedUpSlowDownAndTurn()
	{
		GameEngine engine = Emulator.play();
		hold(engine, Canvas.UP, 3);
		assertEquals(87, Actor.speed);
		hold(engine, Canvas.DOWN, 2);
		assertEquals(59, Actor.speed);

		hold(engine, Canvas.LEFT, 1);
		Emulator.ticks(engine, 10);
		assertTrue(Emulator.offset(engine) > 300);
	}

	@Test
	public void theRouteBandAndAnEdgeNudgeTheRiderBack()
	{
		GameEngine engine = Emulator.at(1, 0);
		hold(engine, Canvas.RIGHT, 1);
		int least = 0;
		for (int i = 0; i < 100; i++)
		{
			engine.tick();
			least = Math.min(least, Emulator.offset(engine));
		}
		assertTrue(least < -1700 && least > -1900);
		// the edge at P 8 to 10 turns the rider back up the street
		assertTrue(Emulator.offset(engine) > least + 500);
		assertEquals(3, engine.lives);
	}

	@Test
	public void aCrashCostsALifeAndTheRideGoesOn()
	{
		GameEngine engine = Emulator.at(13, -1400);
		Emulator.ticks(engine, 20);
		assertEquals(2, engine.lives);
		assertEquals(-50, engine.score);

		int progress = engine.player.routeProgress();
		Emulator.ticks(engine, 20);
		assertTrue(engine.player.routeProgress() > progress + 500);
		// After the 16-tick pause the ride has resumed and the speed reads 60.
		assertEquals(60, Actor.speed);
	}

	@Test
	public void aHoleSwallowsTheRiderAndTheRideGoesOn()
	{
		GameEngine engine = Emulator.at(25, 0);
		Emulator.ticks(engine, 30);
		assertEquals(2, engine.lives);

		int progress = engine.player.routeProgress();
		Emulator.ticks(engine, 20);
		assertTrue(engine.player.routeProgress() > progress + 500);
	}

	@Test
	public void aRampLiftsTheRiderAndScoresOnLanding()
	{
		GameEngine engine = Emulator.at(9, 0);
		Emulator.ticks(engine, 40);
		assertTrue(Actor.speed > 60);
		assertEquals(100, engine.score);
		assertEquals(3, engine.lives);
	}

	@Test
	public void aCornerSlowsTurnsAndTakesTheNextStreet()
	{
		// P 36 puts the rider 36 cells along a route 40 cells (40960 units) long.
		GameEngine engine = Emulator.at(36, 0);
		Emulator.ticks(engine, 30);
		assertEquals(40, Actor.speed);
		Emulator.ticks(engine, 60);
		assertEquals(1, Actor.side);
		assertEquals(GameWorld.ROUTES[1], engine.player.route);
	}

	@Test
	public void theLastStreetEndsTheLevelAndTheBossLevelStarts()
	{
		GameEngine engine = Emulator.play();
		engine.setSide(3);
		// On route 3 (direction 3, start y 51200), a y of 51000 is a route offset of 51200 - 51000
		// = 200.
		engine.player.moveTo(12000, 51000, false);
		Actor.startLevel(3);
		int slowest = 60;
		// Stops as soon as flow changes the level, after at most 60 ticks.
		for (int i = 0; i < 60 && engine.level == 0; i++)
		{
			engine.tick();
			slowest = Math.min(slowest, Actor.speed);
		}
		assertTrue(slowest < 20);
		assertEquals(1, engine.level);
		assertEquals(0, Actor.side);
	}
}
