public interface DataSource
{
	// Returns the next entry of the open pack.
	byte[] readBytes();
}
