/*
 * The outgoing nickname and the nickname returned on code 100 share one field. writeTo therefore
 * has to run before onComplete overwrites it; a later writeTo would send the server's text instead
 * of the caller's.
 */
package app.request;

import app.billing.AppConfig;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends the chosen nickname and an optional key under command 15140.
 */
public class RegisterNickRequest extends BaseRequest<String> {
    /**
     * Holds the caller's nickname until a reply with code 100 replaces it.
     */
    private String nickname;
    private boolean flag;
    
    public RegisterNickRequest(String nickname, boolean flag,
    		ArrayList<ConsentItem> consents, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15140;
        this.nickname = nickname;
        this.flag = flag;
	}

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
    	super.onComplete(paramDataInputStream);
        if (this.errorCode == 100) {
        	// On success the sent nickname is replaced by the server's, so getText returns the
        	// reply afterwards.
        	nickname = paramDataInputStream.readText();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeString(nickname);
        byte[] key = AppConfig.encryptedKey;
        // The key is sent only when AppConfig holds one and flag is false. In every other case a
        // zero-length block is written, so the body is always a string followed by exactly one
        // byte block.
        if (key != null && !flag) {
        	paramDataOutputStream.writeBytes(key, 0, key.length);
        }
        else {
        	paramDataOutputStream.writeBytes(new byte[0], 0, 0);
        }
    }

	public String getText() {
		return nickname;
	}
}
