package app.request;

import android.annotation.SuppressLint;
import android.view.View;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import app.util.UiHelper;
import network.ResultCallback;
import stream.DataStream;
import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * Reads a notification from the server response and posts it as an InAppNotification
 */
@SuppressLint("ResourceAsColor")
public class NotificationRequest extends BaseRequest<Void> {

    /** Integer that contains the kind of notification */
    public int type;

    /** String message of the notification */
    public String text;

    /** Id used by the positive button of notification type 1 */
    public int chatId;

    /** Id used by the positive button of notification type 3 */
    public int userId;

    /**
     * @param callback Callback of the request
     * @param callbackTag Object passed on with the callback
     */
    public NotificationRequest(ResultCallback callback, Object callbackTag) {
        super(callback, callbackTag);
        state = 15183;
    }

    /**
     * Reads a notification message, builds an InAppNotification for types 1, 3, 7 and 8 and posts it
     * @param stream Stream that provides the received server response
     * @throws IOException
     */
    @Override
    public void onComplete(DataStream stream) throws IOException {
        // Type and text are read before the base request sees the stream. The base call at the end
        // reads what remains.
        type = stream.readInt();
        text = stream.readString();

        InAppNotificationView.InAppNotification n;

        // Only types 1 and 3 carry an extra id after the text. Types other than 1, 3, 7 and 8 read
        // nothing more and show no notification.
        switch (type) {
            case 1:
                chatId = stream.readInt();
                // Only this type sets a duration and turns auto-hide off.
                n = new InAppNotificationView.InAppNotification()
                        .setText(text)
                        .setNegativeButton(R.drawable.navigation_no, null)
                        .setBackgroundColor(R.color.notification)
                        .setDuration(3000L)
                        .setAutoHide(false)
                        .setPositiveButton(R.drawable.navigation_message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The listener reads the chatId field when clicked, not when the
                                // notification is built.
                                UiHelper.openPrivateMessage(QuatschaApp.getAppContext(), chatId, true, false, null);
                            }
                        });
                EventBus.getDefault().post(n);
                break;

            case 3:
                userId = stream.readInt();
                n = new InAppNotificationView.InAppNotification()
                        .setText(text)
                        .setNegativeButton(R.drawable.navigation_no, null)
                        .setBackgroundColor(R.color.notification)
                        .setAutoHide(true)
                        .setPositiveButton(R.drawable.navigation_yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the userId field at click time as well.
                                UiHelper.openChatRoom(QuatschaApp.getAppContext(), userId, true);
                            }
                        });
                EventBus.getDefault().post(n);
                break;

            case 7:
            // Types 7 and 8 share one notification whose only button is a neutral one with no
            // click action.
            case 8:
                n = new InAppNotificationView.InAppNotification()
                        .setText(text)
                        .setBackgroundColor(R.color.notification)
                        .setAutoHide(true)
                        .setNeutralButton(R.drawable.navigation_yes, null);
                EventBus.getDefault().post(n);
                break;
        }

        super.onComplete(stream);
    }

}
