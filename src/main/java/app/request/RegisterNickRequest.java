package app.request;

import app.billing.AppConfig;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends a caption and an optional key under command 15140.
 */
public class RegisterNickRequest extends BaseRequest<String> {
    private String text;
    private boolean flag;
    
    public RegisterNickRequest(String pcaption, boolean flag,
    		ArrayList<ConsentItem> poptions, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15140;
        this.text = pcaption;
        this.flag = flag;
	}

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
    	super.onComplete(paramDataInputStream);
        if (this.errorCode == 100) {
        	// On success the sent text is replaced by the server's text, so getText returns the
        	// reply afterwards.
        	text = paramDataInputStream.readText();
        }
    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException
    {
        super.writeTo(paramDataOutputStream);
        paramDataOutputStream.writeString(text);
        byte[] key = AppConfig.encryptedKey;
        // The key is sent only when one exists and the flag is false. Otherwise a zero-length byte
        // block keeps the layout fixed.
        if (key != null && !flag) {
        	paramDataOutputStream.writeBytes(key, 0, key.length);
        }
        else {
        	paramDataOutputStream.writeBytes(new byte[0], 0, 0);
        }
    }

	public String getText() {
		return text;
	}
}
