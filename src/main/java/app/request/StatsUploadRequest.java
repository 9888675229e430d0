package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Moves media items into the album albumCode, under command 15175: the count-prefixed ids, then
 * the album, as ArrayRequest lays them out.
 */
public class StatsUploadRequest extends BaseRequest<Void> {
    private int[] ids;
    private int albumCode;

    public StatsUploadRequest(int[] ids, int albumCode, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15175;
        this.ids = ids;
        this.albumCode = albumCode;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(ids.length);
        for (int id : ids) {
            stream.writeInt(id);
        }
        stream.writeInt(albumCode);
    }
}
