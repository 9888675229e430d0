/*
 * Collects image bytes that arrive in chunks through the ChunkReader callbacks, then stores them
 * in the app's image cache under the request's cache key and reports the outcome. read appends
 * each chunk to an in-memory buffer. onImageReceived takes the bytes out and releases the buffer.
 * It then marks the pending send request done with the connection manager and calls the callback
 * with code 100 and an ImageHolder, or with code -1 when an OutOfMemoryError occurs. read must not
 * be called after onImageReceived or closeBuffer, because the buffer is null from then on.
 */
package network;

import app.model.ImageHolder;
import app.model.ImageRequest;
import app.net.session.ChunkReader;

import at.meldalin.quatscha.QuatschaApp;

import app.request.MessageSendRequest;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.billing.AppConfig;
import app.billing.Logger;

public class ImageReceiver implements ChunkReader {
    private ImageRequest request;
    private MessageSendRequest pendingRequest;
    private ByteArrayOutputStream buffer;
    private Object token;
    private ResultCallback callback;

    public ImageReceiver(ImageRequest request, MessageSendRequest pendingRequest, ResultCallback callback, Object token) {
        this.request = request;
        this.pendingRequest = pendingRequest;
        this.buffer = new ByteArrayOutputStream();
        this.token = token;
        this.callback = callback;
        System.currentTimeMillis();
    }

    @Override
    public int read(byte[] data, int offset, int length) {
        // Chunks are appended in arrival order, so the buffer holds the image exactly as it was
        // streamed.
        this.buffer.write(data, offset, length);
        return 0;
    }

    @Override
    public void setPriority(int code) {
        // Only logs the given code as a warning and changes no state.
        Logger.logWarning("image erro " + code);
    }

    @Override
    public void onImageReceived() {
        byte[] bytes = this.buffer.toByteArray();
        // The bytes are copied out before the buffer is released, so the cache write below works
        // on its own array.
        this.closeBuffer();

        try {
            // The ImageHolder receives the cached drawable returned by put, not the raw bytes.
            CacheableBitmapDrawable cachedFile = QuatschaApp.getImageLoader().put(this.request.getCacheKey(), new ByteArrayInputStream(bytes));
            if (AppConfig.initialized) {
                // The received size is logged in whole kilobytes by integer division, e.g. 5000
                // bytes logs 4.
                Logger.logInfo("sendRequest 15022 ImageRequest sendData 0 receiveData " + bytes.length / 1024);
            }

            ImageHolder holder = new ImageHolder(this.request, cachedFile);
            QuatschaApp.getConnectionManager().onRequestDone(this.pendingRequest);
            if (this.callback != null) {
                this.callback.onResult(new ResponseEvent(this, holder, 100, this.token));
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            // The pending request is marked done on the out-of-memory path as well as on success,
            // so the connection manager's tracking is released either way.
            QuatschaApp.getConnectionManager().onRequestDone(this.pendingRequest);
            Logger.logError("", e);
            if (this.callback != null) {
                // Any code other than 100 is delivered as a failure.
                this.callback.onResult(new ResponseEvent(this, null, -1, this.token));
            }
        }

        // Clearing the field means this receiver no longer holds a reference to the listener once
        // the result is delivered.
        this.callback = null;
    }

    public void closeBuffer() {
        try {
            this.buffer.close();
        } catch (IOException e) {
            Logger.logError("ImageReceiver free", e);
        }

        this.buffer = null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
