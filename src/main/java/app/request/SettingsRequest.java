package app.request;

import response.SettingsResult;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends settings to the server, or only asks for them, and reads the returned settings
 */
public class SettingsRequest extends BaseRequest<SettingsResult> {

    /** Settings to send, or null to only read them */
    private SettingsResult settings;

    /**
     * @param settings Settings to send, or null to only read them
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public SettingsRequest(SettingsResult settings, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        code = 15196;
        persistent = true;
        this.settings = settings;
    }

    /**
     * Reads the returned settings into a SettingsResult
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // The settings are read with no status check, so the reply must carry them in every case.
        super.onComplete(stream);
        // Field order must match the server's reply exactly, since each read consumes the next
        // value.
        result = new SettingsResult();
        ((SettingsResult)result).version = stream.readInt();
        ((SettingsResult)result).enabled = stream.readBoolean();
        ((SettingsResult)result).maxItems = stream.readInt();
        ((SettingsResult)result).allowMobile = stream.readBoolean();
        ((SettingsResult)result).allowRoaming = stream.readBoolean();
        ((SettingsResult)result).lastSync = stream.readLong();
        ((SettingsResult)result).lastUpdate = stream.readLong();
        ((SettingsResult)result).mode = stream.readInt();
        ((SettingsResult)result).level = stream.readInt();
        ((SettingsResult)result).quality = stream.readInt();
        ((SettingsResult)result).retries = stream.readInt();
        ((SettingsResult)result).timeout = stream.readInt();
        ((SettingsResult)result).interval = stream.readInt();
        ((SettingsResult)result).batchSize = stream.readInt();
        ((SettingsResult)result).cacheSize = stream.readInt();
        ((SettingsResult)result).expiry = stream.readInt();
        ((SettingsResult)result).limit = stream.readInt();
        ((SettingsResult)result).priority = stream.readInt();
        ((SettingsResult)result).threshold = stream.readInt();
        ((SettingsResult)result).locale = stream.readString();
        ((SettingsResult)result).showBadge = stream.readBoolean();
        ((SettingsResult)result).showPreview = stream.readBoolean();
        ((SettingsResult)result).tag = stream.readString();
        ((SettingsResult)result).hideOnLock = stream.readBoolean();
        ((SettingsResult)result).muted = stream.readBoolean();
        ((SettingsResult)result).notify = stream.readBoolean();
        ((SettingsResult)result).sound = stream.readBoolean();
        ((SettingsResult)result).vibrate = stream.readBoolean();

        // The result is marked local-only exactly when nothing was sent, that is, when this
        // request only asked for the settings.
        if (settings == null)
            result.setLocalOnly(true);
        else
            result.setLocalOnly(false);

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

            // This is the request layout and is not the list read in onComplete. It has no locale
            // and writes archived and silent where the reply carries showPreview and muted. Change
            // it against the server's request layout, not against onComplete.
            stream.writeInt(settings.version);
            stream.writeBoolean(settings.enabled);
            stream.writeInt(settings.maxItems);
            stream.writeBoolean(settings.allowMobile);
            stream.writeBoolean(settings.allowRoaming);
            stream.writeLong(settings.lastSync);
            stream.writeLong(settings.lastUpdate);
            stream.writeInt(settings.mode);
            stream.writeInt(settings.level);
            stream.writeInt(settings.quality);
            stream.writeInt(settings.retries);
            stream.writeInt(settings.timeout);
            stream.writeInt(settings.interval);
            stream.writeInt(settings.batchSize);
            stream.writeInt(settings.cacheSize);
            stream.writeInt(settings.expiry);
            stream.writeInt(settings.limit);
            stream.writeInt(settings.priority);
            stream.writeInt(settings.threshold);
            stream.writeBoolean(settings.showBadge);
            stream.writeBoolean(settings.archived);
            stream.writeString(settings.tag);
            stream.writeBoolean(settings.hideOnLock);
            stream.writeBoolean(settings.silent);
            stream.writeBoolean(settings.notify);
            stream.writeBoolean(settings.sound);
            stream.writeBoolean(settings.vibrate);

        } else {
            stream.writeBoolean(true);
        }
    }

}
