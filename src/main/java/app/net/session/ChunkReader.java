package app.net.session;

/**
 * Controls for a chunked read: reading, priority, pause, resume and cancel. The connection hands
 * each data chunk to read and calls onImageReceived after the last one.
 */
public interface ChunkReader {
	public int read(byte[] ch, int offset, int length);	
	public void setPriority(int p);
	public void pause();
	public void cancel();
	public void resume();
	public void onImageReceived();
}
