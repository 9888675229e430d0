package app.request;

import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.InAppNotificationView;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends the MIME type and details of a ContentObject before its upload
 */
public class UploadRequest extends BaseRequest<Void> {

    /** ContentObject that contains the upload information */
    private ContentObject content;

    /** UploadService that is told the outcome of the request */
    private UploadService service;

    /** Integer sent to the server and handed to the upload service */
    private int requestId;

    /** Integer read from a successful response when the content has no caption */
    private int position;

    /**
     * @param content ContentObject that contains the upload information
     * @param service UploadService that is told the outcome of the request
     * @param requestId Integer sent to the server and handed to the upload service
     */
    public UploadRequest(ContentObject content, UploadService service, int requestId) {
        // No callback is used. The outcome reaches the upload service through onClose instead.
        super(null, null);
        state = 15126;
        this.service = service;
        this.content = content;
        this.requestId = requestId;
    }

    /**
     * Starts the upload on success, otherwise reports the failure to the upload service
     */
    @Override
    public void onClose() {
        if (errorCode == 100) {
            // With no service, neither outcome is reported.
            if (service != null) {
                // position is still 0 here when the content had a caption, since it is only read
                // for uncaptioned content.
                service.beginUpload(content, position, requestId);
            }
        } else {
            if (service != null) {
                service.onUploadFailed(content);
            }
        }
    }

    /**
     * On success reads the position when the content has no caption; otherwise shows the error and cancels all uploads
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            // The reply carries a position only for content whose caption is null or empty.
            // Reading it otherwise would consume a value that is not there.
            if (content.getCaption() == null || content.getCaption().length() == 0)
                position = stream.readInt();
        } else {
            InAppNotificationView.InAppNotification.showErrorText(errorMessage);
            // A failure cancels every upload through the shared service instance, not just this
            // one.
            if (UploadService.instance != null) {
                UploadService.instance.cancelAll();
            }
        }

    }

    /**
     * Sends ContentObject type and related information
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        // Unlike the other requests here, nothing from the base request is written first. The MIME
        // type is the first value.
        stream.writeId(content.getMimeType());
        // Images are sent as 1 and anything else as 2.
        stream.writeInt(content.isImage() ? 1 : 2);
        stream.writeInt(content.getRotation());
        stream.writeInt(requestId);
        stream.writeString(content.getCaption());
        stream.writeInt(content.contentType);
        // Content types 1, 2, 3 and 5 each append their own fields. Any other type ends after the
        // type value.
        if (content.contentType == 1) {
            stream.writeBoolean(content.description);
        } else if (content.contentType == 2) {
            stream.writeString(content.getDescription());
            stream.writeInt(content.sourceId);
            stream.writeBoolean(content.description);
        } else if (content.contentType == 3) {
            stream.writeBoolean(content.isUploaded);
            stream.writeInt(content.uploadId);
        } else if (content.contentType == 5) {
            stream.writeInt(content.photoId);
        }
    }

}
