package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Sends a message to the support team (reports, community inquiries), under command 15217: the
 * text, the target and sender ids, flags, a parameter, the user it is about and a timestamp.
 */
public class DeviceReportRequest extends BaseRequest<Void> {
    private String message;
    private int targetId;
    private int senderId;
    private int flags;
    private int param1;
    private int toUserId;
    private long timestamp;

    public DeviceReportRequest(String message, int targetId, int senderId, int flags, int param1, int toUserId, long timestamp, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15217;
        this.message = message;
        this.targetId = targetId;
        this.senderId = senderId;
        this.flags = flags;
        this.param1 = param1;
        this.toUserId = toUserId;
        this.timestamp = timestamp;
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeString(message);
        stream.writeInt(targetId);
        stream.writeInt(senderId);
        stream.writeInt(flags);
        stream.writeInt(param1);
        stream.writeInt(toUserId);
        stream.writeLong(timestamp);
    }
}
