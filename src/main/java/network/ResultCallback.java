package network;

/**
 * Receives the outcome of a request (BaseRequest.onClose) or of a cached answer.
 */
public interface ResultCallback {
	public void onResult(ResponseEvent event);
}
