package app.request;

import at.meldalin.quatscha.requests.data.PrivacyResponseData;
import app.billing.AppConfig;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

/**
 * Request that sends a privacy flag and reads the returned privacy data
 */
public class PrivacyRequest extends BaseRequest<PrivacyResponseData> {

    /** Boolean sent to the server; when false the read privacy data is stored in AppConfig */
    private boolean accepted;

    /**
     * @param accepted Boolean sent to the server; when false the read privacy data is stored in AppConfig
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public PrivacyRequest(boolean accepted, ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        this.state = 15212;
        this.accepted = accepted;
    }

    /**
     * Closes the request through the base request
     */
    @Override
    public void onClose() {
        // Only delegates.
        super.onClose();
    }

    /**
     * Reads the privacy data of a successful response into a PrivacyResponseData object
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        super.onComplete(stream);
        if (errorCode == 100) {
            boolean hasData = stream.readBoolean();
            // With hasData false, the result is an empty PrivacyResponseData with no title, text
            // or boxes.
            result = new PrivacyResponseData();
            if (hasData) {
                result.title = stream.readString();
                result.text = stream.readString();
                int itemCount = stream.readInt();
                // A count of 0 or less leaves checkBoxes unassigned rather than an empty array.
                if (itemCount > 0) {
                    result.checkBoxes = new PrivacyResponseData.CheckBoxInfo[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        result.checkBoxes[i] = new PrivacyResponseData.CheckBoxInfo();
                        result.checkBoxes[i].label = stream.readString();
                        result.checkBoxes[i].description = stream.readString();
                        result.checkBoxes[i].checked = stream.readBoolean();
                        result.checkBoxes[i].checkBoxId = stream.readInt();
                        result.checkBoxes[i].mandatory = stream.readBoolean();
                        result.checkBoxes[i].linkUrl = stream.readString();
                        result.checkBoxes[i].defaultValue = stream.readBoolean();
                        // linkText is present only when defaultValue is true. This layout must
                        // match the privacy block in SessionLoginRequest.
                        if (result.checkBoxes[i].defaultValue) {
                            result.checkBoxes[i].linkText = stream.readString();
                        }
                    }
                }
            }
        }
        // This runs for every status. When the status is not 100, result is not set here, so
        // whatever it already holds is stored.
        if (!accepted) {
            AppConfig.privacyData = result;
        }
    }

    /**
     * Writes the accepted flag
     * @param stream DataStream to be used for data transmission
     * @throws IOException
     */
    @Override
    public void writeTo(DataStream stream) throws IOException {
        super.writeTo(stream);
        // Only the accepted flag follows the base fields.
        stream.writeBoolean(accepted);
    }

}
