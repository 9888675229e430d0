/*
 * Requests a link for a profile or live video and, on errorCode 100, parses the returned string
 * into a Uri result. The media details and paging values come from the constructor and are written
 * in a fixed order after the base header.
 */
package app.request;

import android.net.Uri;
import app.billing.Logger;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class VideoLinkRequest extends BaseRequest<Uri> {
	private MediaItem videoInfo;
	private int start;
	private int limit;
	private boolean flag;

	public VideoLinkRequest(MediaItem pvideoInfo, int start, int limit, boolean pflag, ResultCallback pcallback, Object callbackTag) {
		super(pcallback, callbackTag);
		// Any other content type is rejected before a field is set. A null pvideoInfo throws
		// NullPointerException on this line.
		if (pvideoInfo.getType() != MultimediaContentType.ProfileVideo && pvideoInfo.getType() != MultimediaContentType.LiveVideo)
			throw new IllegalArgumentException("VideoLinkRequest invalid videoType: " + pvideoInfo.getType());
		state = 15081;
		videoInfo = pvideoInfo;
		result = null;
		this.limit = limit;
		this.start = start;
		this.flag = pflag;
	}

	@Override
	public void onComplete(DataStream paramDataInputStream) throws IOException {
		super.onComplete(paramDataInputStream);
		if (errorCode == 100) {
			String ids = paramDataInputStream.readString();
            try {
                // If parsing throws, the error is logged and result stays null, as set in the
                // constructor.
                result = Uri.parse(ids);
            }
            catch (Exception ex) {
                Logger.logError("videolink", ex);
            }
		}
	}

	@Override
	public void writeTo(DataStream paramDataOutputStream) throws IOException {
		super.writeTo(paramDataOutputStream);
		// The write order is level, the type's integral code, start, limit, then flag.
		paramDataOutputStream.writeInt(videoInfo.getLevel());
		paramDataOutputStream.writeInt(videoInfo.getType().getIntegralType());
		paramDataOutputStream.writeInt(start);
		paramDataOutputStream.writeInt(limit);
		paramDataOutputStream.writeBoolean(flag);
	}
}
