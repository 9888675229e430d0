/*
 * A background service that uploads content objects one at a time over the app's shared
 * connection. enqueue queues an item and sends an UploadRequest while nothing is in flight.
 * beginUpload, given a socket id, opens the item's stream and starts an UploadSession in one of
 * ten slots, whose listener adds finished file sizes to the progress count. onPushReceived or
 * onUploadFailed clears the finished item and starts the next queued one. When the queue, the
 * in-flight count and the pending map are all empty, the service posts UploadFinishedEvent and
 * stops. The static instance field points at the service from onCreate until shutdown.
 */
package at.meldalin.quatscha.net;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ContentObject;

import app.billing.Logger;
import app.billing.SessionManager;
import app.events.UploadFinishedEvent;
import app.events.UploadStateEvent;
import app.net.session.UploadListener;
import app.net.session.UploadSession;
import app.request.UploadPushMessage;
import app.request.UploadRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("Registered")
public class UploadService extends Service {

 	/**
 	 * Byte counts for getProgress. totalSize grows in enqueue, sentSize grows when a session
 	 * reports status 0, and both reset when the service empties or is cancelled.
 	 */
 	private long totalSize = 0;
	private long sentSize = 0;

	/**
	 * Static, so request ids do not restart at 1 when the service is recreated in the same
	 * process.
	 */
	private final static AtomicInteger nextRequestId = new AtomicInteger(1);
	/**
	 * Maps a request id to its content object for each upload that was sent but has not yet been
	 * answered by a push or a failure.
	 */
	private SparseArray<ContentObject> pending = new SparseArray<ContentObject>(3);
	/**
	 * Ten slots indexed by ContentObject.transferSlot; a slot is null when free.
	 */
	private UploadSession[] transfers;
	private Vector<ContentObject> queue;

	/**
	 * Starts the head of the queue only when the in-flight count is below one.
	 */
	private void sendNextIfIdle() {
		if (inFlight.get() < 1 && queue.size() > 0) {
			startUpload(queue.elementAt(0));
		}
	}

	/**
	 * Counts requests sent but not yet finished; enqueue and sendNextIfIdle use it to allow only
	 * one at a time.
	 */
	private AtomicInteger inFlight = new AtomicInteger();

    /**
     * Sums the byte counts reported by the sessions in occupied slots.
     */
    private int getInFlightProgress() {
        int inFlightUploaded = 0;
        for (UploadSession s : this.transfers) {
            if (s != null) {
                inFlightUploaded += s.getTotalBytes();
            }
        }
        return inFlightUploaded;
    }

    /**
     * Returns the first free index from 0 to 9, or -1 when all ten are taken.
     */
    private int findFreeSlot() {
        for (int i = 0; i < 10; i++) {
            if (transfers[i] == null) return i;
        }
        return -1;
    }

    /**
     * The item is registered in pending under a fresh id before it is sent, then counted in flight
     * and dropped from the queue. enqueue adds it to the queue first, so removeElement finds it.
     */
    private void startUpload(ContentObject co) {
        Logger.logInfo("SEND UPLOAD " + co.getSourcePath() + " " + co.uri);

        int reqId = nextRequestId.getAndIncrement();
        pending.put(reqId, co);
        QuatschaApp.getConnectionManager().sendRequest(new UploadRequest(co, this, reqId));
        inFlight.incrementAndGet();
        queue.removeElement(co);
    }

    private void shutdown() {
		de.greenrobot.event.EventBus.getDefault().post(new UploadFinishedEvent());
		stopSelf();
		instance = null;
	}

	public final void enqueue(ContentObject co) {
        queue.add(co);
        // only ONE at a time — when the in-flight upload's push arrives,
        // onPushReceived picks the next one up.
        if (inFlight.get() < 1) {
            startUpload(co);
        }
		// totalSize grows even when the item only waits in the queue, so progress covers queued
		// files too.
		totalSize += co.getFileSize();
	}

	/**
	 * Resets the counters, pending ids and queue, expires the connection's pending requests and
	 * cancels each active session. Shutdown follows even if one of these steps threw.
	 */
	public final void cancelAll() {
		try {
			inFlight.set(0);
			totalSize = 0;
			sentSize = 0;
            Logger.logInfo("completesend reset" + this.sentSize);
			pending.clear();

			try {
                queue.removeAllElements();
				if(QuatschaApp.getConnectionManager().getNetIO() != null) {
					QuatschaApp.getConnectionManager().getNetIO().expireRequests();
				}
			} catch (Exception e) {
				Logger.logError(" netcancel ", e);
			}

			for (int i = transfers.length - 1; i >= 0; --i) {
				if (transfers[i] != null) {
					transfers[i].cancel();
					transfers[i] = null;
				}
			}
		} catch (Exception e) {
			Logger.logError(" cancelUpl ", e);
		}
		shutdown();

	}

	/**
	 * SparseArray keeps keys sorted, so valueAt(0) is the pending item with the lowest request id.
	 */
	public ContentObject getCurrent() {
		if (this.pending.size() > 0) {
			return pending.valueAt(0);
		}
		return null;
	}

	/**
	 * Returns sent plus active-session bytes as a percentage of totalSize, capped at 100, and 0
	 * when no bytes have been counted. Example: total 4000, sent 1000 and 500 in flight give 37.5.
	 */
	public double getProgress() {

        double progress = 100d;
        int inFlightUploaded = getInFlightProgress();


        if (sentSize + inFlightUploaded > 0) {
            if (sentSize + inFlightUploaded < totalSize) {
                progress = 100d/((double) totalSize) * ((double) (sentSize+inFlightUploaded));
            }
        }
        else{
            progress = 0;
        }

		return progress;

	}

	/**
	 * Busy while anything is queued, counted in flight or waiting for its push.
	 */
	public boolean isBusy() {
		return queue.size() != 0 || inFlight.get() != 0 || pending.size() != 0;
	}

	public static UploadService instance;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logInfo("START UPLOADSERVICE");
		// queue and transfers exist only from here on, so every queue and slot method needs
		// onCreate to have run.
		instance = this;
		queue = new Vector<ContentObject>(5);
		transfers = new UploadSession[10];
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("UPLOADSERVICE STOPPED");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as when the system recreates a sticky service, returns here without
        // queuing anything.
        if(intent == null){
            return Service.START_NOT_STICKY;
        }
        ArrayList<ContentObject> cf = (ArrayList)intent.getSerializableExtra("a.c.ucontent");

        if (cf != null) {
			for (ContentObject co : cf) {
				enqueue(co);
			}
			// UploadStateEvent is posted once per batch, after every item in it has been queued.
			de.greenrobot.event.EventBus.getDefault().post(new UploadStateEvent());
		}
		return Service.START_STICKY;
	}

	private void onTransferFailed(ContentObject co) {
		// failed transfers are not handled further
	}

	/**
	 * Drops the item from the in-flight count and from pending, starts the next queued item, and
	 * shuts down when nothing is left.
	 */
	public final void onUploadFailed(ContentObject co) {
		inFlight.decrementAndGet();
		int idx = pending.indexOfValue(co);
		if (idx >= 0) {
			pending.removeAt(idx);
		}
		onTransferFailed(co);
        sendNextIfIdle();
		if (queue.size() == 0 && inFlight.get() == 0 && pending.size() == 0) {
			totalSize = 0;
			sentSize = 0;
			shutdown();
		}
	}

	// ---------------- push callback ----------------
	public void onPushReceived(UploadPushMessage push) {

 		Logger.logInfo("pushReceived " + push.isFinished() + " " + push.uploadId);

		// pending is keyed by the request ids from startUpload, so an entry is found only when
		// push.getStartTime() equals one of them.
		final ContentObject co = pending.get(push.getStartTime());

		// With no matching entry, a positive uploadId is applied to the user's photo id and the
		// in-flight count is forced to 0 so the queue can move on.
		if (co == null){
			if(push.uploadId > 0){
				SessionManager.getInstance().getUser().setPhotoIdAndNotify(push.uploadId);
			}
            inFlight.set(0);

		}
		else {
			co.finishUpload(push.message, push.uploadId);
		}

		// Removing a key that is not there has no effect, so this line also runs when co is null.
		pending.remove(push.getStartTime());
		// Decrements only for a matched item, because the unmatched case already set the count to
		// 0.
		if (co != null) {
			inFlight.decrementAndGet();
		}

		sendNextIfIdle();

		if (queue.size() == 0 && inFlight.get() == 0 && pending.size() == 0) {
			totalSize = 0;
			sentSize = 0;
			shutdown();
			Logger.logInfo("upload DONE");
		} else {
			Logger.logInfo("upload ongoing " + queue.size() + " " + inFlight.get() + " " + pending.size() );
		}
	}

	public final void beginUpload(ContentObject co, int socketId, int fileCounter) {
		try {
			Logger.logInfo("start UPLOADING");
			int slot = findFreeSlot();
			// With all ten slots taken, the item goes back to the queue and no longer counts as in
			// flight.
			if (slot == -1) {
				inFlight.decrementAndGet();
				queue.addElement(co);
				return;
			}

			InputStream fis = null;
			try {
				// An item with a caption opens no stream and starts no session; it only drops out
				// of the in-flight count.
				if (co.getCaption() == null) {
					if (co.uri != null) {
						Logger.logInfo("start UPLOADING1 ");
						fis = QuatschaApp.getAppContext().getContentResolver().openInputStream(co.uri);
					} else if (!TextUtils.isEmpty(co.getSourcePath())) {
						Uri fileUri = Uri.fromFile(new File(co.getSourcePath()));

						Logger.logInfo("start UPLOADING2 ");
						fis = QuatschaApp.getAppContext().getContentResolver().openInputStream(fileUri);

					}

				} else {
					inFlight.decrementAndGet();
				}

			} catch (FileNotFoundException e) {
			} catch (Exception ex) {
				Logger.logError("getFileAsStreamURI ", ex);
			}

			// A failed open leaves fis null. The session is then cancelled below and status 2 is
			// reported through the listener.
			co.transferSlot = slot;
			co.socketId = socketId;

			if (co.getCaption() == null) {

				UploadListener listener = new UploadListener() {

					@Override
					public void notifyStatus(final UploadSession session, int status) {
                        ContentObject co = null;
                        // status 4: cancelled, 0: finished, anything else: failure
                        if (status != 4) {
                            co = (ContentObject) session.tag;
                            transfers[co.transferSlot] = null;
                        }

						switch (status) {

							case 0:
								// The slot was freed above, so this session's bytes stop counting
								// in getProgress just as the full file size is added here.
								sentSize += co.getFileSize();
								break;
							case 4:
								break;
							default:
								onTransferFailed(co);
								break;
						}
					}
				};

				// The session gets the stream, the socket id and the current connection, and its
				// tag carries the item back to the listener.
				transfers[slot] = new UploadSession(socketId, fis,
						QuatschaApp.getConnectionManager().getNetIO(), listener);
				transfers[slot].tag = co;
                if (fis != null) {
                    transfers[slot].start();
                } else {
					try {
						transfers[slot].cancel();
					} catch (Exception ioe) {
						Logger.logError("", ioe);
					}

					// Reporting status 2 through the same listener frees the slot, just as a real
					// failure would.
					listener.notifyStatus(transfers[slot], 2);
				}

			}
		} catch (Exception e) {
			Logger.logError("sendC", e);
		}
	}
}
