package app.request;

import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Chooses a billing option, under command 15226: option index, product id or billing text, billing
 * id or method, gift name or SMS text, user id. Codes: 100 done, 127 failed, 128 open the URL in
 * token, 141 wait for the push, 142 authenticate the URLs in tokens; each code but 100 carries the
 * message first (BaseRequest), then 128 a string and 142 int n, n strings.
 */
public class TokenRequest extends BaseRequest<Void> {
    private int index;
    private String text;
    private int method;
    private String extra;
    private int userId;
    public int retryCount;
    public Void result;
    public Object resultData;
    public String token;
    public String[] tokens;

    public TokenRequest(int index, String text, int method, String extra, int userId, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15226;
        this.index = index;
        this.text = text;
        this.method = method;
        this.extra = extra;
        this.userId = userId;
    }

    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 128) {
            token = stream.readString();
        } else if (errorCode == 142) {
            int n = stream.readInt();
            tokens = new String[n];
            for (int i = 0; i < n; i++) {
                tokens[i] = stream.readString();
            }
        }
    }

    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(index);
        stream.writeString(text);
        stream.writeInt(method);
        stream.writeString(extra);
        stream.writeInt(userId);
    }
}
