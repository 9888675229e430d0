/*
 * Describes one media item that is being shown or uploaded: file metadata, owner and target ids,
 * rotation, caption and message text, passed between components as a Parcelable. Static helpers
 * derive a file name from a timestamp and mime type, and map file extensions to mime types. The
 * image and video checks look at mediaKind first and fall back to the mime type. finishUpload
 * picks the follow-up step by contentType, removes the temporary shared-image copy, and can
 * restore the user's original photo id.
 */
package at.meldalin.quatscha.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.billing.EntityCache;
import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.ActionCommands;
import app.billing.SessionManager;
import app.model.ResponseBody;

import at.meldalin.quatscha.QuatschaApp;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ContentObject implements Parcelable {
    public static final Creator<ContentObject> CREATOR = new Creator<ContentObject>() {

        @Override
        public ContentObject createFromParcel(Parcel source) {
            return new ContentObject(source);
        }

        @Override
        public ContentObject[] newArray(int size) {
            return new ContentObject[size];
        }

    };
    
	private String sourcePath;
	private String fileName;
    private String mimeType;
    private long   fileSize;
    /**
     * A value of 1 marks an image and 2 a video for isImage and isVideo; any other value leaves
     * the decision to mimeType.
     */
    private int    mediaKind;
    public  long   timestamp;
    public  int    width;
    public  int    height;
	public  int    entityId;
	public  int    sourceId;
	/**
	 * finishUpload treats 5 as a feed item to resync and 3 as a message to send; any other value
	 * only clears the entity cache.
	 */
	public int     contentType;
	public Uri     uri;
	public int     photoId;
	public int 	   uploadId = -1;
	// Upload slot in UploadService and the stream id the server gave the upload.
	public int     transferSlot;
	public int     socketId;
	public int     targetType;

	public boolean isVisible = true;
	public boolean isLocal;
	public boolean isUploaded;

	public ResponseBody mediaFile;

	/**
	 * Holds a code, not degrees: setRotation turns 90, 180 and 270 into 1, 2 and 3, and
	 * getRotationDegrees turns them back.
	 */
	private int    rotation;
    private String titleText;
    /**
     * When true, finishUpload hands a positive originalPhotoId back to the current user.
     */
    public boolean description;

    public String messageText;
    public int    albumId;

    private String caption = null;

    /**
     * Starts with rotation 0 and an empty title; caption stays null until setCaption is called.
     */
    public ContentObject() {
        rotation = 0;
        titleText = "";
    }

    /**
     * The extension is the mime subtype, with jpeg shortened to jpg and h263-2000 or 3gpp
     * shortened to 3gp. A null mime type, or one without a slash, gives a name with no extension.
     * For example, image/jpeg at 14:30:15 on day 5 of month 3 gives 05_03_<year>_52215.jpg.
     */
    public static String buildFileName(long timestamp, String mimeType) {
        String ext = "";
        if ( mimeType != null) {
            int pos = mimeType.indexOf("/");
            if ( pos != -1) {
                ext = mimeType.substring(pos+1, mimeType.length());
                if ( ext.equals("jpeg") == true) {
                    ext = "jpg";
                }
                else if (ext.equals("h263-2000") == true || ext.equals("3gpp") == true) {
                    ext = "3gp";
                }
                return formatTimestamp(timestamp, "_",true) + "." + ext;
            }
        }
        return formatTimestamp(timestamp, "_",true);
    }

    /**
     * A timestamp of 0 means now. The fields come from a Calendar in the default time zone. With
     * isUnix, the seconds since midnight are appended without padding: 14:30:15 gives 14*3600 +
     * 30*60 + 15 = 52215.
     */
    public static String formatTimestamp(long timestamp, String delimiter, boolean isUnix) {
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis();
        }
        Date date = new Date(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH counts from 0, hence the + 1.
        String result = padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + delimiter +
                padTwoDigits(calendar.get(Calendar.MONTH) + 1) + delimiter +
                calendar.get(Calendar.YEAR) +
                (isUnix ? (delimiter + (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND))) : "");
        return result;
    }

    /**
     * Matching ignores case through Locale.US, so JPG and jpg both give image/jpg. An unknown
     * extension gives null, and ext must not be null.
     */
    public static String getMimeTypeFromExtension(String ext) {
        String mimeType = null;
        String extDown = ext.toLowerCase(Locale.US);
        if (extDown.equals("jpg") || extDown.equals("jpeg")) {
            mimeType = "image/jpg";
        }
        else if (extDown.equals("png")) {
            mimeType = "image/png";
        }
        else if (extDown.equals("bmp")) {
            mimeType = "image/bmp";
        }
        else if (extDown.equals("gif")) {
            mimeType = "image/gif";
        }
        else if (extDown.equals("3gp") || extDown.equals("3gpp") || extDown.equals("3gpp2")) {
            mimeType = "video/3gpp";
        }
        else if (extDown.equals("mpg") || extDown.equals("mpeg") || extDown.equals("mp4") || extDown.equals("m4v") || extDown.equals("m4a")) {
            mimeType = "video/mpeg";
        }
        else if (extDown.equals("avi")) {
            mimeType = "video/x-msvideo";
        }
        else if (extDown.equals("wmv")) {
            mimeType = "video/x-ms-wmv";
        }
        else if (extDown.equals("movie")) {
            mimeType = "video/x-sgi-movie";
        }
        else if (extDown.equals("qt") || extDown.equals("mov")) {
            mimeType =  "video/quicktime";
        }
        return mimeType;
    }

    public String getDescription() {
        return this.titleText;
    }

    /**
     * Built once from the current time and mime type and then cached, so a later setMimeType does
     * not change it; setFileName replaces it.
     */
    public String getFileName() {
        if (this.fileName == null) {
            this.fileName = buildFileName(0, getMimeType());
        }
        return this.fileName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof ContentObject == false) {
            return false;
        }
        ContentObject content = (ContentObject) object;
        // Two objects are equal when mediaKind and entityId match; all other fields are ignored.
        return this.mediaKind == content.mediaKind && this.entityId == content.entityId;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public int getRotation() {
        return this.rotation;
    }

    /**
     * Any stored value other than 1, 2 or 3 gives 0.
     */
    public int getRotationDegrees() {
        switch (rotation) {
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
            default:
                return 0;
        }
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getCaption() {
        return this.caption;
    }

    public boolean isFiveKind() {
        return this.contentType == 5;
    }

    public boolean isThreeKind() {
        return this.contentType == 3;
    }

    /**
     * A mediaKind of 1 decides at once; otherwise any mimeType containing "image" counts, even
     * when mediaKind is 2.
     */
    public boolean isImage() {
        if ( this.mediaKind != 0 && this.mediaKind == 1) {
            return true;
        }
        return ( this.mimeType != null && this.mimeType.indexOf("image") != -1);
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    public boolean isVideo() {
        if ( this.mediaKind != 0 && this.mediaKind == 2) {
            return true;
        }
        return ( this.mimeType != null && this.mimeType.indexOf("video") != -1);
    }

    private static String padTwoDigits(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    public void setDescription(String description) {
        this.titleText = description;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * Values other than 90, 180 and 270 are stored unchanged, so 0 stays 0 and a code from 1 to 3
     * passes through. A value of 45 is kept as 45 and reads back as 0 degrees.
     */
    public void setRotation(int rotation) {
        switch (rotation) {
            case 90:
                this.rotation =  1;
                break;
            case 180:
                this.rotation =  2;
                break;
            case 270:
                this.rotation =  3;
                break;
            default:
                this.rotation = rotation;
                break;
        }
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMediaKind(int type) {
        this.mediaKind = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads these fields in exactly this order, so a change here must be
     * matched there.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sourcePath);
        parcel.writeString(this.fileName);
        parcel.writeString(this.mimeType);
        parcel.writeLong(this.fileSize);
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.entityId);
        parcel.writeInt(this.sourceId);
        parcel.writeInt(this.rotation);
        parcel.writeString(this.titleText);
        parcel.writeByte(this.description ? (byte) 1 : 0);
        parcel.writeInt(this.mediaKind);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeByte(this.isUploaded ? (byte) 1 : 0);
        parcel.writeInt(this.contentType);
        // A presence flag comes before the uri, so a null uri can be written and restored as null.
        if (this.uri == null) {
            parcel.writeInt(0);
        }
        else {
            parcel.writeInt(1);
            this.uri.writeToParcel(parcel, flags);
        }
        parcel.writeByte(isVisible ? (byte) 1 : 0);
        parcel.writeString(this.caption);
        parcel.writeString(this.messageText);
        parcel.writeInt(this.albumId);
        parcel.writeInt(this.photoId);
        parcel.writeInt(this.uploadId);
        parcel.writeInt(this.targetType);
        parcel.writeByte(isLocal ? (byte) 1 : 0);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void finishUpload(String feedbackText, int originalPhotoId) {

        if (isFiveKind()) {
            FeedCache.getInstance().requestSync(this.photoId);
        }
        else if (isThreeKind()) {
            if (TextUtils.isEmpty(feedbackText)) {
                feedbackText = "";
            }
            // feedbackText is appended after a space; a null or empty one still adds the space.
            this.messageText = this.messageText + " " + feedbackText;
            // targetType 2 sends to a room keyed by photoId; any other target uses albumId.
            if (targetType == 2) {
                ActionCommands.sendRoomCommand(this.photoId, this.messageText);
            } else {
                ActionCommands.sendCommand(this.albumId, this.messageText);
            }
        }
        else {
            EntityCache.getInstance().clear();
        }

        // Cleanup potentially used temp file
        try {
            // Matches the cache copy that WelcomeActivity.saveExternalImage makes under this fixed
            // name. A failure here is logged and does not stop the photo-id step below.
            if (this.uri != null && this.uri.toString().contains("externalFile.jpg")) {
                QuatschaApp.trackEvent("upload", "gotexternalintent_done", "", 0);
                new File(this.uri.getPath()).delete();
            }
        } catch (Exception ex) {
            Logger.logError("deletecachefile", ex);
        }

        // Hand the original photo id back to the current user
        if (description && originalPhotoId > 0 && SessionManager.getInstance().getUser() != null) {
            SessionManager.getInstance().getUser().setPhotoIdAndNotify(originalPhotoId);
        }
    }

    /**
     * Reads in the order writeToParcel writes; the uri is restored only when its flag is 1,
     * otherwise it stays null.
     */
    protected ContentObject(Parcel in) {
        this.sourcePath = in.readString();
        this.fileName = in.readString();
        this.mimeType = in.readString();
        this.fileSize = in.readLong();
        this.timestamp = in.readLong();
        this.entityId = in.readInt();
        this.sourceId = in.readInt();
        this.rotation = in.readInt();
        this.titleText = in.readString();
        this.description = in.readByte() != 0;
        this.mediaKind = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.isUploaded = in.readByte() != 0;
        this.contentType = in.readInt();
        if ( in.readInt() == 1) {
            this.uri = Uri.CREATOR.createFromParcel(in);
        }
        isVisible = in.readByte() != 0;
        this.caption = in.readString();
        this.messageText = in.readString();
        this.albumId = in.readInt();
        this.photoId = in.readInt();
        this.uploadId = in.readInt();
        this.targetType = in.readInt();
        this.isLocal = in.readByte() != 0;
    }

}
