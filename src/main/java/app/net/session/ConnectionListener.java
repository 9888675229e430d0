package app.net.session;

/**
 * What a Connection reports: its status (101 ended, 102 connect failed, 103 connected), the
 * queue length, upload session states, the server's hello, and a handler for each push type.
 */
public interface ConnectionListener {
	public void onStatus(int status);

	public void onQueueSize(int size);

	public void handleRequest(UploadSession session, int answer);

	public void onSessionInfo(int code, int flags, String label, String message, boolean introShown);

	public TransferStep findRequest(int type);
}
