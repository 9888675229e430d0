package app.util;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import app.billing.Logger;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.net.NetworkListener;
import network.ResponseEvent;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for tracking pending requests, handling timeouts and handing
 * over the response to its listener.
 */
public class ConnectionHelper implements NetworkListener, ResultCallback {

    private ConnectionListener listener;
	private Context context;
	private Map<Object, Long> timeouts;
	private Handler handler;
	private NetworkListener.ConnectionState status;
	private String listenerName;
	private int nextId;
	private boolean connected;
	private boolean registered;
	private boolean queuing;
	private List<ResponseEvent> pendingEvents;
	public static interface ConnectionListener {
		public void onResponse(ResponseEvent event);
        public void onConnectionChanged(boolean connected);
	}
	public ConnectionHelper(ConnectionListener listener, Handler handler, Context context) {
		this.handler = handler;
		this.listener = listener;
		this.context = context;
		this.listenerName = listener.getClass().getName();
		registered = false;
		queuing = true;
		timeouts = new HashMap<Object, Long>();
        nextId = 1;
    	timeoutChecker = new Runnable() {
			@Override
			public void run() {
				if(timeouts == null)
					return;

				Iterator<Map.Entry<Object, Long>> i = timeouts.entrySet().iterator();
				while(i.hasNext()) {
					final Map.Entry<Object, Long> entry = i.next();

					// Only positive deadlines can expire; entries holding 0 or -1 are kept until a
					// matching response removes them.
					if(entry.getValue() > 0 && entry.getValue() < System.currentTimeMillis()) {
						i.remove();
						deferTimeout(entry.getKey());
						// The scan restarts from the beginning because onTimeout can be overridden
						// and may add or remove entries, which would break the old iterator.
						i = timeouts.entrySet().iterator();
					}
				}

				// The checker re-posts itself every 3 s while any entry remains and stops once the
				// map is empty; addTimeout starts it again.
				if(timeouts.size() > 0)
					ConnectionHelper.this.handler.postDelayed(timeoutChecker, 3000);
			}
		};

	}
	/**
	 * Checks whether the context is an activity; the result is not used.
	 */
	private void checkContextActivity() {
		if(context != null) {
			final boolean isActivity = context instanceof AppCompatActivity;
		}
	}
	/**
	 * Called when a connection event is received. Calls the onStatusChanged handler and the
	 * listener if connectedState changes
	 * @param newStatus the new ConnectionStatus passed by the event.
	 */
	private void applyStatus(ConnectionState newStatus) {
		onStatusChanged(newStatus);
		// The connected field holds the last reported value, so the listener hears only real
		// flips, not every state change.
		if(isConnected() != connected) {
			if(listener != null)
				listener.onConnectionChanged(isConnected());
			else
				QuatschaApp.getNetworkApi().removeListener(ConnectionHelper.this);
			connected = isConnected();
		}
	}
	/**
	 * Hand over a timeout to the listener. If this helper is paused, 
	 * the timeout event is queued in the pendingTimeouts list
	 * @param id the id of the timed out request
	 */
	private List<Object> pendingTimeouts;
	private void deferTimeout(Object id) {
		// Queuing starts true, so expiries are held in arrival order until the first resume().
		if(queuing) {
			if(pendingTimeouts == null)
				pendingTimeouts = new ArrayList<Object>();
			pendingTimeouts.add(id);
		}
		else {
			onTimeout(id);
		}
	}
	/**
	 * Hand over a ResponseEvent to the listener. If this helper is paused, 
	 * the event is queued in the pendingEvents list
	 * @param event the ResponseEvent to handle.
	 */
	private void deliverEvent(ResponseEvent event) {
		if(queuing) {
			if(pendingEvents == null)
				pendingEvents = new ArrayList<ResponseEvent>();
			pendingEvents.add(event);
		}
		else {
			listener.onResponse(event);
			checkContextActivity();
		}
	}
	/**
	 * Register this helper as ResultCallback to the NetworkApi.
	 * @see ResultCallback
	 */
	private void register() {
		QuatschaApp.getNetworkApi().addListener(this);
		registered = true;	
		// Status is applied only when it differs from the stored one; captureState() sets that
		// baseline.
		if(currentStatus() != status)
			applyStatus(currentStatus());
	} 
	private Runnable timeoutChecker;
	@Override
	public final void onStateChanged(final ConnectionState status) {
        Logger.logInfo("connectionStatusChanged " + listenerName);
		if(handler != null) {
			// State changes move to the handler's thread, so status and the listener calls are
			// only touched there.
			handler.post(new Runnable() {
				public void run() {
					ConnectionHelper.this.status = status;
					applyStatus(status);
				}
			});
		}
		else {
			QuatschaApp.getNetworkApi().removeListener(this);
			registered = false;
		}
				
	}
	@Override 
	public void onResult(final ResponseEvent response) {
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(timeouts == null)
						return;
					
					// Responses are matched to tracked requests by getState(), which is used as
					// the request id key.
					final Long timeout = timeouts.get(response.getState());
					if(timeout != null) {
						// A value of 0 means deliver a single non-cached response, then stop
						// tracking.
						if(timeout == 0) {
							timeouts.remove(response.getState());
							if(!response.isFromCache())
								deliverEvent(response);
						}
						else if(timeout == -1) { //discard but stay on queue
							if(!response.isExpectMore())
								timeouts.remove(response.getState());
						}
						else {
							// For a positive deadline, every response is delivered, and the entry
							// is dropped at the final one so it can no longer expire.
							if(!response.isExpectMore()) {
								timeouts.remove(response.getState());
								deliverEvent(response);
							}
							else {		
								deliverEvent(response);
							}
						}
					}
					else {
						Logger.logInfo("Ignored Response to Request - event: " + response);
						if(response.getMessage() != null)
							UiHelper.showResponseError(response);
					}
				}
			});
		}
		else {
			Logger.logInfo("CONNECTIONHELPER RESPONSERECEIVED UITHREADHANDLER IS NULL");
		}
	}
	/**
	 * Add a timeout for the request with the given id
	 * @param id the id of the request
	 * @param ms timeout in milliseconds
	 */
	public void addTimeout(Object id, long ms) {
		timeouts.put(id, System.currentTimeMillis() + ms);
		checkContextActivity();
		// Only the first entry posts the checker, since with more entries it is already scheduled.
		// It first runs after 4 s, then every 3 s.
		if(timeouts.size() == 1 && timeoutChecker != null)
			handler.postDelayed(timeoutChecker, 4000);
	}
	protected void onStatusChanged(ConnectionState status) {};
	protected ConnectionState currentStatus() {
		return QuatschaApp.getNetworkApi().getState();
	}
	public int newTimedRequestId() {
		int id = nextRequestId();
		// For example, an id added at time T expires at T+30000 but is only seen at the next
		// check, up to about 3 s later.
		addTimeout(id, 30*1000);
		return id;
	}
	public int nextRequestId() {
		// Ids start at 1 per helper; int overflow wraps to negative values.
		return nextId++;
	}
	protected boolean isConnected() {
		return QuatschaApp.getNetworkApi().isConnected();
	}
	public void captureState() {
		status = currentStatus();
		connected = isConnected();
	}
	public void destroy() {
		QuatschaApp.getNetworkApi().removeListener(this);
		registered = false;
		timeoutChecker = null;
		handler = null;
		listener = null;
		context = null;
		timeouts = null;
	}
	public void pause() {
		QuatschaApp.getNetworkApi().removeListener(this);
		registered = false;
		// Timeouts keep running while paused; expiries and responses queue until resume().
		queuing = true;
	}
	protected void onTimeout(Object requestId) {
		Logger.logInfo("Request timed out " + requestId);
		checkContextActivity();
	}
	/**
	 * Resume this helpers events and timeouts and register as ResultCallback
	 * 
	 * @see ConnectionHelper#register() 
	 */
	public void resume() {
		if(!registered)
			register();
		// Queuing is cleared before flushing so deliverEvent and deferTimeout pass items on
		// instead of adding to the list being iterated.
		queuing = false;
		if(pendingEvents != null && pendingEvents.size() > 0) {
			for(ResponseEvent event : pendingEvents)
				deliverEvent(event);
			pendingEvents.clear();
		}
		if(pendingTimeouts != null && pendingTimeouts.size() > 0) {
			for(Object id : pendingTimeouts)
				deferTimeout(id);
			pendingTimeouts.clear();
		}
	}
	/**
	 * Resets the connection. Registers the helper as
	 * ResultCallback and clears all pending events and timeouts.
	 * 
	 * @see ConnectionHelper#register()
	 */
	public void reset() {
		// This registers even when already registered and drops queued items without delivering
		// them; the timeouts map is kept.
		register();
		if(pendingEvents != null)
			pendingEvents.clear();
		if(pendingTimeouts != null)
			pendingTimeouts.clear();
	}
	public void release() {
		QuatschaApp.getNetworkApi().removeListener(this);
		registered = false;
		if(timeouts != null)
			timeouts.clear();
		try {
			// Handler is null after destroy(); the exception is swallowed.
			handler.removeCallbacks(timeoutChecker);
		}
		catch(Exception e) {}
	}
}
