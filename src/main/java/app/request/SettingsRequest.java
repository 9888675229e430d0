package app.request;

import app.settings.SettingsData;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends settings to the server, or only asks for them, and reads the returned settings
 */
public class SettingsRequest extends BaseRequest<SettingsData> {

    /** Settings to send, or null to only read them */
    private SettingsData settings;

    /**
     * @param settings Settings to send, or null to only read them
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public SettingsRequest(SettingsData settings, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15196;
        persistent = true;
        this.settings = settings;
    }

    /**
     * Reads the returned settings into a SettingsData
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // The settings are read with no status check, so the reply must carry them in every case.
        super.onComplete(stream);
        // Field order must match the server's reply exactly, since each read consumes the next
        // value.
        SettingsData data = new SettingsData();
        data.imageMsgMode = stream.readInt();
        data.onlineMsg = stream.readBoolean();
        data.blockUserMessages = stream.readInt();
        data.pmFakeFilter = stream.readBoolean();
        data.pmSearchFilter = stream.readBoolean();
        data.mobileFlags = stream.readLong();
        data.emailFlags = stream.readLong();
        data.mobileMsgFrequency = stream.readInt();
        data.mobilePicFrequency = stream.readInt();
        data.mobileUserFrequency = stream.readInt();
        data.mobileActivityFrequency = stream.readInt();
        data.emailMsgFrequency = stream.readInt();
        data.emailPicFrequency = stream.readInt();
        data.emailUserFrequency = stream.readInt();
        data.emailActivityFrequency = stream.readInt();
        data.mobileSounds = stream.readInt();
        data.mobileVibration = stream.readInt();
        data.notifImgMsg = stream.readInt();
        data.notifImgNews = stream.readInt();
        data.primaryEmail = stream.readString();
        data.primaryValid = stream.readBoolean();
        data.primarySelected = stream.readBoolean();
        data.altEmail = stream.readString();
        data.altValid = stream.readBoolean();
        data.altSelected = stream.readBoolean();
        data.statsDisabled = stream.readBoolean();
        data.compactMode = stream.readBoolean();
        data.invisibleVisitor = stream.readBoolean();
        result = data;

        // The result is marked a fetch result exactly when nothing was sent, that is, when this
        // request only asked for the settings.
        if (settings == null)
            result.setFetchResult(true);
        else
            result.setFetchResult(false);

    }

    /**
     * Writes false followed by the settings, or only true if there are no settings to send
     * @param stream DataStream object to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);

        // The leading flag tells the server which form follows. False means a full settings block
        // follows; true means nothing follows and the settings are only requested.
        if (settings != null) {
            stream.writeBoolean(false);

            // This is the request layout and is not the list read in onComplete: after the
            // frequencies it carries the e-mail choices and resend flags, and no validity flags.
            stream.writeInt(settings.imageMsgMode);
            stream.writeBoolean(settings.onlineMsg);
            stream.writeInt(settings.blockUserMessages);
            stream.writeBoolean(settings.pmFakeFilter);
            stream.writeBoolean(settings.pmSearchFilter);
            stream.writeLong(settings.mobileFlags);
            stream.writeLong(settings.emailFlags);
            stream.writeInt(settings.mobileMsgFrequency);
            stream.writeInt(settings.mobilePicFrequency);
            stream.writeInt(settings.mobileUserFrequency);
            stream.writeInt(settings.mobileActivityFrequency);
            stream.writeInt(settings.emailMsgFrequency);
            stream.writeInt(settings.emailPicFrequency);
            stream.writeInt(settings.emailUserFrequency);
            stream.writeInt(settings.emailActivityFrequency);
            stream.writeInt(settings.mobileSounds);
            stream.writeInt(settings.mobileVibration);
            stream.writeInt(settings.notifImgMsg);
            stream.writeInt(settings.notifImgNews);
            stream.writeBoolean(settings.primarySelected);
            stream.writeBoolean(settings.primarySendAgain);
            stream.writeString(settings.altEmail);
            stream.writeBoolean(settings.altSelected);
            stream.writeBoolean(settings.altSendAgain);
            stream.writeBoolean(settings.statsDisabled);
            stream.writeBoolean(settings.compactMode);
            stream.writeBoolean(settings.invisibleVisitor);

        } else {
            stream.writeBoolean(true);
        }
    }

}
