/**
 * Cycles a looping byte sequence, keeping each entry in step for speed ticks. play must come
 * before advance, and its array must not be empty.
 */
public final class Track
{
	public int step;

	private byte[] steps;
	private int speed;
	private int index;
	private int count;

	public final void play(byte[] steps, int speed)
	{
		this.steps = steps;
		this.speed = speed;
		index = 0;
		count = 0;
		step  = steps[0];
	}

	// Called once a tick: every speed ticks the next entry is shown, looping at the end.
	public final void advance()
	{
		if (++count < speed) return;

		count = 0;
		if (++index >= steps.length) index = 0;
		step = steps[index];
	}
}
