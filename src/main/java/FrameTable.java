public final class FrameTable
{
	// One value a frame: clipx (9 bits), clipy (9 bits), width (7 bits) and height (7 bits).
	public int[] packed;

	// Extra draw offsets a frame; either may stay null.
	public byte[] offsetsX;
	public byte[] offsetsY;
}
