/*
 * Sends an image request and registers an ImageReceiver for it under an id drawn from a counter
 * shared by all instances. Every call to writeTo draws a fresh id and registers a fresh receiver
 * before writing the fields, so a retried send gets a new id and a new receiver. deliverResult
 * starts false, which allows exactly one resend.
 */
package app.request;

import at.meldalin.quatscha.QuatschaApp;
import app.model.ImageRequest;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import network.ImageReceiver;
import network.ResultCallback;
import stream.DataStream;

public class MessageSendRequest extends BaseRequest<ImageReceiver> {

    private ResultCallback callback2;
    /**
     * Incremented atomically, handing out 0, 1, 2 and so on across every instance.
     */
    private static AtomicInteger nextRequestId = new AtomicInteger(0);
    public int requestId;
    public ImageRequest pending;
    private Object payload;

    public MessageSendRequest(ImageRequest pending, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        callback2 = callback;
        payload = callbackArg;
        state = 0x3aae;
        deliverResult = false;
        this.pending = pending;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        // On a first failure, the receiver under the old id is removed and the request is queued
        // again once with delivery enabled.
        if (this.errorCode != 100 && !this.deliverResult) {
            QuatschaApp.getConnectionManager().getNetIO().removePending(this.requestId);
            this.deliverResult = true;
            QuatschaApp.getConnectionManager().sendRequest(this);
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // Get a new internal request id
        requestId = nextRequestId.getAndIncrement();

        // Register the receiver under this request id
        QuatschaApp.getConnectionManager().dispatch(new ImageReceiver(pending, this, callback2, payload), requestId);

        out.writeInt(pending.serverKind);
        out.writeInt(pending.media.getIntegralType());
        out.writeInt(pending.contentId);
        out.writeInt(pending.getSize());
        out.writeInt(pending.getQuality());
        // This is the same id the receiver was registered under just above.
        out.writeInt(requestId);
        out.writeInt(pending.rotation);
        out.writeValue(pending.key);
        out.writeInt(pending.blurFlags);
    }
}
