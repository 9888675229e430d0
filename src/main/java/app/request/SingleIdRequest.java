/*
 * Sends one photo id as a single int after the base request's fields and reads nothing extra from
 * the reply, so the result stays unset.
 */
package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Makes one of the own pictures the profile picture, under command 15177.
 */
public class SingleIdRequest extends BaseRequest<Void> {
    private int photoId;

    public SingleIdRequest(int photoId, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15177;
        this.photoId = photoId;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(photoId);
    }
}
