/*
 * Reads an upload status push from the stream. On close it routes the push to the running
 * UploadService, or, when no service exists, applies the uploaded id to the current user's photo.
 * It extends TransferStep rather than BaseRequest and writes nothing.
 */
package app.request;

import at.meldalin.quatscha.net.UploadService;
import app.billing.Logger;
import app.billing.SessionManager;
import app.net.session.TransferStep;
import stream.DataStream;

import java.io.IOException;

public class UploadPushMessage extends TransferStep {
	private int state2;
	private int startTime;
	public String message;
	public int uploadId;

	@Override
	public void onClose() {
		UploadService service = UploadService.instance;
		if (service != null) {
			service.onPushReceived(this);
		}
		else {
			// Without a service, uploadId becomes the user's photo id directly.
			SessionManager.getInstance().getUser().setPhotoIdAndNotify(uploadId);
		}
	}

	@Override
	public void onComplete(DataStream pdataInputStream) throws IOException
	{
		// Four values are read in a fixed order: start time, state, message text, upload id.
		startTime = pdataInputStream.readInt();
		state2 = pdataInputStream.readInt();
		message = pdataInputStream.readString();
		uploadId = pdataInputStream.readInt();
		Logger.logInfo("UPLOADPUSH NEWSCOC " + uploadId);
	}


	public boolean isFinished() {
		// Only a state of 0 or 4 counts as finished; any other value returns false.
		return state2 == 0 || state2 == 4;
	}


	public int getStartTime() {
		return startTime;
	}
}
