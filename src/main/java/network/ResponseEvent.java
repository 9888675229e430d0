/*
 * Carries one network response: the request it answers, result data, a response code and
 * caller-supplied state, plus an optional size, a message and flags for cached or partial results.
 * isFailed treats every code other than 100 as a failure, e.g. -1 is failed.
 */
package network;

/**
 * Class reporting information related to a network response given back from
 * NetIO.
 */
public class ResponseEvent {

	/**
	 * Sets fromCache and expectMore to false and leaves message null.
	 */
	public ResponseEvent(Object request, Object data, int responseCode, Object state, int size) {
		this(request, data, false, false, responseCode, state, size);
	}

	private Object data;
	private Object state;
	private int responseCode;
	private boolean fromCache;
	private boolean expectMore;
	/**
	 * Marked transient, so Java serialization skips the request reference.
	 */
	private transient Object request;
	private String message;

	private int size;

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public int getSize() {
		return size;
	}

	/**
	 * @return the responseCode
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @return the request
	 */
	public Object getRequest() {
		return request;
	}

	/**
	 * @return the state
	 */
	public Object getState() {
		return state;
	}

	public boolean isFailed() {
		return responseCode != 100;
	}

	public boolean isExpectMore() {
		return expectMore;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	@Override
	public String toString() {
		return "ResponseEvent [State " + state + " Response Code: " + responseCode + " FromCache: " + fromCache + " ExpectMore: "
				+ expectMore + " Data: " + data + "]";
	}

	/**
	 * The only constructor that sets message; all the others leave it null.
	 */
	public ResponseEvent(Object request, Object data, int responseCode, Object state, int size, String message) {
		this(request, data, false, false, responseCode, state, size);
		this.message = message;
	}

	/**
	 * Leaves size at 0 and message null, with both flags false.
	 */
	public ResponseEvent(Object request, Object data, int responseCode, Object state) {
		this(request, data, false, false, responseCode, state);
	}

	public ResponseEvent(Object request, Object data, boolean fromCache, boolean expectMore, int responseCode, Object state) {
		this.request = request;
		this.fromCache = fromCache;
		this.expectMore = expectMore;
		this.responseCode = responseCode;
		this.data = data;
		this.state = state;
	}

	public ResponseEvent(Object request, Object data, boolean fromCache, boolean expectMore, int responseCode, Object state,
			int size) {
		this.request = request;
		this.fromCache = fromCache;
		this.expectMore = expectMore;
		this.responseCode = responseCode;
		this.data = data;
		this.state = state;
		this.size = size;
	}

}
