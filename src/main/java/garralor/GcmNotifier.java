/*
 * Turns incoming push payloads into Android notifications for chat servers. handleGcmMessage reads
 * the Bundle's short keys, returns early when the app is already connected to that server or when
 * no listed member matches the payload's customer id, and otherwise dispatches on the "T" value.
 * "M" and "N" post one-off notifications; "PM" and "GM" store a NotificationEntry through the chat
 * connection and rebuild one summary from every stored entry of that server in
 * showPmNotifications. That rebuild may first hand off to fetchMissingPics, whose background
 * thread downloads uncached pictures and then calls showPmNotifications again with fromThread set.
 * Posts use tag "ntnews" or "ntpm" with the server number as id, so a newer post for the same
 * server replaces the older one.
 */
package garralor;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.entities.NotificationEntry;
import at.meldalin.quatscha.entities.Member;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.NetworkListener;
import at.meldalin.quatscha.net.gcm.DeleteNotificationReceiver;
import at.meldalin.quatscha.net.gcm.PrivateMessageReplyReceiver;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.UiHelper;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import app.billing.SettingsManager;

public class GcmNotifier {

    /**
     * Returns the text unchanged when it is shorter than maxLength or when maxLength is below 3;
     * otherwise it keeps maxLength - 3 characters and appends "...", so the result is exactly
     * maxLength long.
     */
    private static String truncateText(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        // Example with maxLength 20: a 19-character name passes through unchanged. A 20- or
        // 25-character name becomes its first 17 characters plus "...", which is 20 characters.
        if (text.length() < maxLength || maxLength < 3) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    // returns the cached drawable if it exists otherwise null is returned
    private static CacheableBitmapDrawable findCachedPicture(String key) {
        // A null key, a lookup error and an out-of-memory error all yield null here.
        // fetchMissingPics treats that null the same as a cache miss and schedules a download.
        if (key == null) {
            return null;
        }

        try {
            return QuatschaApp.getImageLoader().get(key);
        } catch (Exception e) {
            Logger.logError("", e);
        } catch (OutOfMemoryError err) {
            System.gc();
            Logger.logError("", err);
        }

        return null;
    }

    /**
     * Collects the pictures a PM notification will need but the image cache lacks. If there are
     * any, it starts a thread to download them and returns true. The caller then returns without
     * posting, and the thread posts the notification once downloads finish. It returns false when
     * nothing is missing, or when there are several entries and AppConfig.hasWearApp is false.
     */
    private static boolean fetchMissingPics(ArrayList<NotificationEntry> entries, final int serverId) {
        // Keyed by cache key, so the same picture referenced by several entries is requested only
        // once.
        final HashMap<String, String> neededPics = new HashMap<String, String>(4, 2);

        // A single entry shows its own avatar, so besides a message picture it needs the group
        // picture for groups or the sender picture otherwise. An id of 0 or below, including the
        // -1 default from parsing, means there is no picture to fetch.
        if (entries.size() == 1) {
            NotificationEntry entry = entries.get(0);
            if (entry.hasPicMsg && findCachedPicture(entry.picMsgKey) == null) {
                neededPics.put(entry.picMsgKey, entry.picMsgUrl);
            }
            if (entry.isGroup) {
                if (entry.groupPicId > 0 && findCachedPicture(entry.groupPicKey) == null) {
                    neededPics.put(entry.groupPicKey, entry.groupPicUrl);
                }
            } else {
                if (entry.senderPicId > 0 && findCachedPicture(entry.senderPicKey) == null) {
                    neededPics.put(entry.senderPicKey, entry.senderPicUrl);
                }
            }
        } else if (AppConfig.hasWearApp) {
            // with several entries only message pictures are fetched
            Iterator<NotificationEntry> itEntries = entries.iterator();
            while (itEntries.hasNext()) {
                NotificationEntry entry = itEntries.next();
                if (entry.hasPicMsg && findCachedPicture(entry.picMsgKey) == null) {
                    neededPics.put(entry.picMsgKey, entry.picMsgUrl);
                }
            }
        } else {
            // Without a wear app the inbox layout for several entries uses no pictures, so nothing
            // is fetched and the caller posts at once.
            return false;
        }

        if (neededPics.size() > 0) {
            Logger.logInfo("neededpics: " + neededPics.size());
            // Downloads run one after another on this thread. A failing URL is logged and skipped,
            // so the notification is still posted with the pictures that did arrive.
            Thread t = new Thread("pics") {

                @Override
                public void run() {
                    super.run();
                    Iterator<Map.Entry<String, String>> itEntries = neededPics.entrySet().iterator();
                    while (itEntries.hasNext()) {
                        Map.Entry<String, String> item = itEntries.next();
                        Logger.logInfo("Request pic " + item.getKey() + " from " + item.getValue());
                        try {
                            URL url = new URL(item.getValue());
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                            try {
                                BufferedInputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
                                // The stream is handed straight to the image loader under the
                                // cache key, so the next findCachedPicture or entry bitmap lookup
                                // for that key can hit the cache.
                                CacheableBitmapDrawable cf = QuatschaApp.getImageLoader().put(item.getKey(), inStream);
                                if (cf != null)
                                    Logger.logInfo("CACHED");
                            } finally {
                                urlConnection.disconnect();
                            }
                        } catch (Exception e) {
                            Logger.logError("loadpics", e);
                        }
                    }
                    // Passing true makes showPmNotifications skip fetchMissingPics. Without it, a
                    // picture that failed to download would start another thread each time and the
                    // notification would never be posted.
                    showPmNotifications(serverId, true);
                }
            };
            t.start();
        }

        // Same condition as the thread start above: true exactly when a download thread was
        // launched.
        return neededPics.size() > 0;
    }

    /**
     * Entry point for a received push Bundle. It returns true only for "PM" or "GM" when
     * showPmNotifications deferred posting to a download thread; every other path returns false.
     * The two early returns below also skip the alarm scheduling and the "lapu" timestamp at the
     * end.
     */
    public static boolean handleGcmMessage(Context context, Bundle data) {
        Logger.logInfo("GCM Message arrived");
        boolean jumpToQuatscha = false;

        if (data.containsKey("T")) {
            String cmdType = data.getString("T");
            String serverApp = "";
            String message = "";
            String messagePicIdStr = "";
            String messagePicUrl = "";
            String senderName = "";
            String senderPicurl = "";
            // Each numeric field defaults to -1 and falls back to -1 when its key is present but
            // not an integer, e.g. "SID" = "abc" leaves senderId at -1. The string fields default
            // to "".
            int senderPicid = -1;
            int senderId = -1;
            String groupName = "";
            String groupPicUrl = "";
            int groupId = -1;
            int groupPicid = -1;
            String groupMsg = "";
            Profile.Gender senderGender = Profile.Gender.Unknown;
            int receiverUserId = -1;
            int customerId = -1;
            String wearableString = "";
            int serverAppNr = -1;

            // serverAppNr is used as the notification id and in every intent extra "S", so an
            // unparsable "S" makes them all use -1.
            if (data.containsKey("S")) {
                serverApp = data.getString("S");
                try {
                    serverAppNr = Integer.parseInt(serverApp);
                } catch (Exception e) {
                    serverAppNr = -1;
                }
            }

            if (data.containsKey("M")) {
                message = data.getString("M");
            }

            if (data.containsKey("MPID")) {
                messagePicIdStr = data.getString("MPID");
            }

            if (data.containsKey("MPU")) {
                messagePicUrl = data.getString("MPU");
            }

            if (data.containsKey("WS")) {
                wearableString = data.getString("WS");
            }

            if (data.containsKey("SN")) {
                senderName = data.getString("SN");
            }

            if (data.containsKey("SID")) {
                String senderIdStr = data.getString("SID");
                try {
                    senderId = Integer.parseInt(senderIdStr);
                } catch (Exception e) {
                    senderId = -1;
                }
            }

            if (data.containsKey("SPID")) {
                String senderPicidStr = data.getString("SPID");
                try {
                    senderPicid = Integer.parseInt(senderPicidStr);
                } catch (Exception e) {
                    senderPicid = -1;
                }
            }

            if (data.containsKey("SPU")) {
                senderPicurl = data.getString("SPU");
            }

            // An unparsable gender code is ignored, leaving Gender.Unknown.
            if (data.containsKey("SS")) {
                String genderStr = data.getString("SS");
                try {
                    senderGender = Profile.genderFromCode(Integer.parseInt(genderStr));
                } catch (Exception e) {
                }
            }

            if (data.containsKey("RID")) {
                String receiverIdStr = data.getString("RID");
                try {
                    receiverUserId = Integer.parseInt(receiverIdStr);
                } catch (Exception e) {
                    receiverUserId = -1;
                }
            }

            if (data.containsKey("GID")) {
                String groupIdStr = data.getString("GID");
                try {
                    groupId = Integer.parseInt(groupIdStr);
                } catch (Exception e) {
                    groupId = -1;
                }
            }

            if (data.containsKey("GN")) {
                groupName = data.getString("GN");
            }

            if (data.containsKey("GMSG")) {
                groupMsg = data.getString("GMSG");
            }

            if (data.containsKey("GPID")) {
                String groupPicidStr = data.getString("GPID");
                try {
                    groupPicid = Integer.parseInt(groupPicidStr);
                } catch (Exception e) {
                    groupPicid = -1;
                }
            }

            if (data.containsKey("GPIDU")) {
                groupPicUrl = data.getString("GPIDU");
            }

            if (data.containsKey("RCUST")) {
                String rcitIdStr = data.getString("RCUST");
                try {
                    customerId = Integer.parseInt(rcitIdStr);
                } catch (Exception e) {
                    customerId = -1;
                }
            }


            Logger.logInfo("type: " + cmdType + " serverapp " + serverApp + " message " + message +
                    " wearstring " + wearableString + " receiverUserID " + receiverUserId +
                    " senderNickname " + senderName + " senderID " + senderId +
                    " senderprofilepicid " + senderPicid + " groupID " + groupId + " groupname " + groupName + " grouppicid " + groupPicid + " groupMsg " + groupMsg + " customerid " + customerId);
            Logger.logInfo("picmsgid " + messagePicIdStr + " picmsgurl " + messagePicUrl + " senderPicURL " + senderPicurl + " groupPicURL " + groupPicUrl);

            // Both checks must hold: the session is bound to this server number and the network
            // API reports Connected. A session bound to this server while the network is in any
            // other state still gets a notification.
            if (SessionManager.getInstance().isConnectedTo(serverAppNr)) {
                if (QuatschaApp.getNetworkApi().getState() == NetworkListener.ConnectionState.Connected) {
                    // already connected to this server: no notification
                    return jumpToQuatscha;
                }
            }

            boolean notificationIsOkay = false;

            // A notification is allowed only when the flag is set and at least one member returned
            // by getServerUsers(0) has the payload's customerId. If the flag is unset or the list
            // is null or empty, notificationIsOkay stays false and the method returns below.
            if (AppConfig.isIrFlagSet()) {
                ArrayList<Member> groups = QuatschaApp.getChatConnection().getServerUsers(0);
                if (groups != null && groups.size() > 0) {
                    Iterator<Member> itGroups = groups.iterator();
                    while (itGroups.hasNext()) {
                        Member group = itGroups.next();
                        if (group.customerId == customerId) {
                            notificationIsOkay = true;
                            break;
                        }
                    }
                }
            }

            if (!notificationIsOkay) {
                Logger.logInfo("notificationIsOkay " + notificationIsOkay);
                return jumpToQuatscha;
            }

            // A "T" value other than these four posts nothing but still reaches the alarm
            // scheduling below.
            switch (cmdType) {
                case "M":
                    showMessageNotification(context, serverAppNr, message, receiverUserId);
                    break;
                case "N":
                    showNewsNotification(context, serverAppNr, message, receiverUserId);
                    break;
                case "PM":
                    // The entry is saved before showPmNotifications runs, because that method
                    // reads every stored entry for the server back from the chat connection
                    // instead of using this object.
                    NotificationEntry ce = new NotificationEntry(receiverUserId, serverAppNr, senderName, senderPicid, senderPicurl, senderGender, senderId, message, messagePicIdStr, messagePicUrl, wearableString);
                    QuatschaApp.getChatConnection().saveNotifData(ce);
                    jumpToQuatscha = showPmNotifications(serverAppNr, false);
                    break;
                case "GM":
                    // The group variant takes group id, name and picture instead of sender id,
                    // picture and gender, and uses "GMSG" as its text rather than "M".
                    ce = new NotificationEntry(receiverUserId, serverAppNr, groupId, groupName, groupPicid, groupPicUrl, senderName, groupMsg, messagePicIdStr, messagePicUrl, wearableString);
                    QuatschaApp.getChatConnection().saveNotifData(ce);
                    jumpToQuatscha = showPmNotifications(serverAppNr, false);
                    break;
            }
        }

        // Reached after any displayed type, an unknown type or a Bundle without "T". It records
        // the current time under the "lapu" preference.
        ActionCommands.scheduleNewsAlarm(context);
        AppConfig.setLongPref("lapu", System.currentTimeMillis());
        return jumpToQuatscha;
    }

    /**
     * Draws a 40dp square bitmap with a circle of radius 20dp filling it in the notification
     * background color. The given bitmap is centered on it, and any part wider or taller than 40dp
     * is cut off. The result replaces the builder's large icon.
     */
    private static void setCircularIcon(Context context, NotificationCompat.Builder builder, Bitmap bitmap) {
        Bitmap background = Bitmap.createBitmap(UiHelper.dpToPx(40), UiHelper.dpToPx(40), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(context.getResources().getColor(R.color.notification_circle_background));

        Canvas c = new Canvas(background);
        c.drawCircle(UiHelper.dpToPx(20), UiHelper.dpToPx(20), UiHelper.dpToPx(20), p);
        // The offset centers the bitmap: with 20dp as 60px and a 48px icon, it is drawn at 60 - 24
        // = 36px on each axis.
        c.drawBitmap(bitmap, UiHelper.dpToPx(20) - (bitmap.getWidth() / 2), UiHelper.dpToPx(20) - (bitmap.getHeight() / 2), p);
        builder.setLargeIcon(background);
    }


    /**
     * Posts a message notification under tag "ntnews" with the server number as id, so it replaces
     * an earlier message or news notification for the same server.
     */
    private static void showMessageNotification(Context context, int serverApp, String message, int receiverUserId) {
        String appName = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true);

        int iconResId = R.drawable.notification_pm;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);

        setCircularIcon(context, builder, bitmap);

        Intent intent = new Intent(context, WelcomeActivity.class);
        // A unique action per post makes each intent distinct, since request code 0 is shared by
        // all content intents in this class. An older notification's PendingIntent therefore keeps
        // its own extras.
        intent.setAction(System.currentTimeMillis() + "");
        intent.putExtra("S", serverApp);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            intent.putExtra("RID", receiverUserId);
        } catch (Exception e) {
        }

        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        builder.setCategory("msg");
        builder.setPriority(0);

        builder.setColor(0);
        int defaults = Notification.DEFAULT_LIGHTS;
        // Sound and vibration are added for every mode except 2. The news notification below adds
        // them only for mode 0, so mode 1 behaves differently between the two.
        if (SettingsManager.getMobileSoundMode(null) != 2) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (SettingsManager.getMobileVibMode(null) != 2) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverApp, notification);
    }

    /**
     * Same layout and tag as showMessageNotification, but with the news icon and the extra
     * "OPNEWS" set to true.
     */
    private static void showNewsNotification(Context context, int serverApp, String message, int receiverUserId) {
        String appName = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true);

        int iconResId = R.drawable.notification_news;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);

        setCircularIcon(context, builder, bitmap);

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction(System.currentTimeMillis() + "");
        intent.putExtra("S", serverApp);
        try {
            intent.putExtra("RID", receiverUserId);
        } catch (Exception e) {
        }
        try {
            intent.putExtra("OPNEWS", true);
        } catch (Exception e) {
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        builder.setCategory("msg");
        builder.setPriority(0);

        builder.setColor(0);
        int defaults = Notification.DEFAULT_LIGHTS;
        // Unlike the message path, sound and vibration are added only when the mode is exactly 0.
        if (SettingsManager.getMobileSoundMode(null) == 0) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (SettingsManager.getMobileVibMode(null) == 0) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverApp, notification);
    }

    /**
     * Rebuilds the whole summary for one server from the entries stored by the chat connection.
     * With zero entries it posts nothing and returns false. It returns true only when
     * fetchMissingPics has taken over; after posting it always returns false.
     */
    private static boolean showPmNotifications(int serverApp, boolean fromThread) {
        Context context = QuatschaApp.getAppContext();
        Resources res = context.getResources();
        ArrayList<NotificationEntry> entries = QuatschaApp.getChatConnection().getNotifMessages(serverApp);

        if (entries.size() == 0) {
            return false;
        }

        // Only the first call from handleGcmMessage may start a download. The call from the
        // download thread passes true and always posts.
        if (!fromThread) {
            if (fetchMissingPics(entries, serverApp)) {
                return true;
            }
        }

        // With one entry this is the conversation shown. With several, it only supplies the "RID",
        // sender id and picture flag for the action and content intents below.
        NotificationEntry singleEntry = entries.get(0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_pm")
                .setAutoCancel(true);

        builder.setGroup("messages"); // group the notifications
        builder.setGroupSummary(true); // summary of group notifications


        int totalNewMsgs = 0;

        // With several entries the summary becomes an inbox list: one line per entry, a
        // comma-separated list of full display names as content text, and the summed new-message
        // count in title and summary.
        if (entries.size() > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            StringBuilder sb = new StringBuilder();
            Iterator<NotificationEntry> it = entries.iterator();
            // i counts entries so the separator goes after every name but the last. Example with
            // three entries A, B, C: "A, B, C".
            for (int i = 0; it.hasNext(); i++) {
                NotificationEntry ce = it.next();
                // Names are cut to 20 characters only in the inbox lines; the comma-separated
                // content text uses the full names.
                String name = truncateText(ce.getDisplayName(), 20);
                String txt = "<b>" + name + "</b> " + ce.lastMessage;
                style.addLine(Html.fromHtml(txt));
                sb.append(ce.getDisplayName());
                if (i < entries.size() - 1) {
                    sb.append(", ");
                }
                totalNewMsgs += ce.newMsgCount;

                if (AppConfig.hasWearApp) {
                    // Each entry gets its own child notification in group "messages". Example:
                    // server 3 with two entries posts ids 14 and 15 under tag "ntpm", while the
                    // summary stays at id 3.
                    final int notificationId = serverApp + i + 1 + 10;
                    NotificationCompat.WearableExtender mBigPictureStyle = new NotificationCompat.WearableExtender();
                    NotificationCompat.Builder wearablebuilder = new NotificationCompat.Builder(context, "channel_pm")
                            .setAutoCancel(true)
                            .setGroup("messages") // group the notifications
                            .setSortKey((i + 1) + "")
                            .setSmallIcon(R.drawable.notif_icon);

                    CharSequence contentText = ce.lastMessage;
                    if (ce.isGroup) {
                        contentText = Html.fromHtml("<b>" + truncateText(ce.senderName, 20) + "</b> " + ce.lastMessage);
                    }
                    wearablebuilder.setContentText(contentText);
                    wearablebuilder.setContentTitle(ce.getDisplayName());

                    if (ce.hasPicMsg) {
                        Bitmap b = ce.getPicMsgBitmap();
                        // A message picture is shown only when its bitmap is available and the
                        // image-message setting is 0; otherwise the child keeps its plain text.
                        if (b != null && SettingsManager.getNotifImgMsgMode(null) == 0) {
                            mBigPictureStyle.addPage(new NotificationCompat.Builder(context, "channel_pm")
                                    .extend(new NotificationCompat.WearableExtender()
                                            .setHintShowBackgroundOnly(true)
                                            .setBackground(b))
                                    .build());

                            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                            bigStyle.bigPicture(b);
                            wearablebuilder.setStyle(bigStyle);
                        }
                    }

                    if (!TextUtils.isEmpty(ce.wearableString)) {
                        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                        String msg = ce.wearableString;
                        bigStyle.bigText(Html.fromHtml(msg));
                        mBigPictureStyle.addPage(new NotificationCompat.Builder(context, "channel_pm")
                                .setStyle(bigStyle)
                                .build());
                    }

                    wearablebuilder.extend(mBigPictureStyle);

                    final Notification wearableNotification = wearablebuilder.build();
                    NotificationManagerCompat wearableNotificationManager = NotificationManagerCompat.from(context);
                    wearableNotificationManager.notify("ntpm", notificationId, wearableNotification);
                }
            }
            // The plural form is chosen by the total of newMsgCount over all entries, e.g. counts
            // 2 and 3 give 5.
            style.setSummaryText(res.getQuantityString(R.plurals.notif_new_messages, totalNewMsgs, totalNewMsgs));

            builder.setStyle(style);
            builder.setContentText(sb.toString());
            builder.setContentTitle(res.getQuantityString(R.plurals.notif_new_messages, totalNewMsgs, totalNewMsgs));
            builder.setSmallIcon(R.drawable.notif_icon);
        } else {
            // Single entry: group conversations prefix the text with the bold sender name, private
            // ones show the last message alone.
            totalNewMsgs += singleEntry.newMsgCount;

            CharSequence contentText = singleEntry.lastMessage;
            if (singleEntry.isGroup) {
                contentText = Html.fromHtml("<b>" + truncateText(singleEntry.senderName, 20) + "</b> " + singleEntry.lastMessage);
            }
            builder.setContentText(contentText);

            builder.setContentTitle(singleEntry.getDisplayName());
            builder.setLargeIcon(singleEntry.createAvatar(false))
                    .setSmallIcon(R.drawable.notif_icon);

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(contentText);
            builder.setStyle(bigStyle);

            NotificationCompat.WearableExtender mBigPictureStyle = new NotificationCompat.WearableExtender();
            // createAvatar is called twice with different flags: false for the large icon, true
            // for the wear background.
            mBigPictureStyle.setBackground(singleEntry.createAvatar(true));

            if (singleEntry.hasPicMsg) {
                Bitmap b = singleEntry.getPicMsgBitmap();
                // When the picture is usable, BigPictureStyle replaces the BigTextStyle set just
                // above, so the expanded view shows the picture instead of the long text.
                if (b != null && SettingsManager.getNotifImgMsgMode(null) == 0) {
                    NotificationCompat.BigPictureStyle msgPicStyle = new NotificationCompat.BigPictureStyle();
                    msgPicStyle.bigPicture(b);
                    builder.setStyle(msgPicStyle);

                    mBigPictureStyle.addPage(new NotificationCompat.Builder(context, "channel_pm")
                            .extend(new NotificationCompat.WearableExtender()
                                    .setHintShowBackgroundOnly(true)
                                    .setBackground(b))
                            .build());
                }
            }

            if (!TextUtils.isEmpty(singleEntry.wearableString)) {
                NotificationCompat.BigTextStyle wbigStyle = new NotificationCompat.BigTextStyle();
                String msg = singleEntry.wearableString;
                wbigStyle.bigText(Html.fromHtml(msg));
                mBigPictureStyle.addPage(new NotificationCompat.Builder(context, "channel_pm")
                        .setStyle(wbigStyle)
                        .build());
            }

            builder.extend(mBigPictureStyle);
        }

        // On a lock screen set to hide private content, the public version shown instead carries
        // only the message and conversation counts, with no names or text.
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        NotificationCompat.Builder wearableSummaryExtender = new NotificationCompat.Builder(context, "channel_pm")
                .setSmallIcon(R.drawable.notif_icon)
                .setColor(res.getColor(R.color.notification_circle_background));

        String newMessages = res.getQuantityString(R.plurals.notif_new_messages, totalNewMsgs, totalNewMsgs);
        String timeString = res.getQuantityString(R.plurals.notif_dialogcount, entries.size(), entries.size());

        wearableSummaryExtender.setContentTitle(newMessages)
                .setContentText(timeString);

        builder.setPublicVersion(wearableSummaryExtender.build());

        Intent settingsIntent = new Intent(context, WelcomeActivity.class);
        String opts = res.getString(R.string.menu_settings);
        int iconId = R.drawable.ic_notifications_black_24dp;
        settingsIntent.putExtra("S", serverApp);
        settingsIntent.putExtra("RID", singleEntry.first);
        settingsIntent.putExtra("OPMNOSET", true);
        if (singleEntry.hasPicMsg) {
            settingsIntent.putExtra("IMGMSG", true);
        }
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed action "wa" keeps this PendingIntent separate from the content intent below,
        // which has no action, even though both use request code serverApp. FLAG_CANCEL_CURRENT replaces
        // any earlier one so the new extras are used.
        settingsIntent.setAction("wa");
        builder.addAction(iconId, opts, PendingIntent.getActivity(context, serverApp, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));

        // Inline reply: PrivateMessageReplyReceiver reads the typed text under "a.c.vr" and sends
        // it to RID, here the sender (the other intents' RID is the receiver, the user himself).
        Intent replyIntent = new Intent(context, PrivateMessageReplyReceiver.class);
        replyIntent.putExtra("S", serverApp);
        replyIntent.putExtra("RID", singleEntry.senderId);
        RemoteInput remoteInput = new RemoteInput.Builder("a.c.vr").setLabel(res.getString(R.string.entermessage_answer)).build();
        // The reply PendingIntent is a broadcast to a different receiver class. So it does not
        // collide with the delete intent, although both use request code serverApp.
        // FLAG_UPDATE_CURRENT puts the newest sender id into any existing one.
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notif_icon, res.getString(R.string.entermessage_answer),
                PendingIntent.getBroadcast(context, serverApp, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(remoteInput).build());

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("S", serverApp);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RID", singleEntry.first);
        // Several entries open the thread list. One entry opens the group by "GID" or the private
        // chat by "SID".
        if (entries.size() > 1) {
            intent.putExtra("OPMTHREAD", true);
        } else if (singleEntry.isGroup) {
            intent.putExtra("GID", singleEntry.groupId);
        } else {
            intent.putExtra("SID", singleEntry.senderId);
        }
        // FLAG_CANCEL_CURRENT drops the previous PendingIntent for this server, so tapping an
        // older copy cannot open with stale extras.
        builder.setContentIntent(PendingIntent.getActivity(context, serverApp, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));
        builder.setWhen(System.currentTimeMillis());

        builder.setColor(res.getColor(R.color.notification_circle_background));
        builder.setCategory("msg");
        // Priority 1 only for a single conversation with at most one new message. Once messages
        // accumulate, e.g. newMsgCount 2, the summary drops to priority 0.
        builder.setPriority((entries.size() == 1 && singleEntry.newMsgCount <= 1) ? 1 : 0);

        int defaults = Notification.DEFAULT_LIGHTS;
        if (SettingsManager.getMobileSoundMode(null) != 2) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (SettingsManager.getMobileVibMode(null) != 2) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);

        // The delete broadcast carries the server and "T" = "PM" so DeleteNotificationReceiver can
        // tell which server's summary was dismissed.
        Intent deleteIntent = new Intent(context, DeleteNotificationReceiver.class);
        deleteIntent.putExtra("S", serverApp);
        deleteIntent.putExtra("T", "PM");
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, serverApp, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setDeleteIntent(pendingDeleteIntent);

        Notification notification = builder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntpm", serverApp, notification);

        return false;
    }

    /**
     * Public variant of the news notification: same icon, tag and id scheme, but without the "RID"
     * or "OPNEWS" extras. It uses only lights as defaults, regardless of the sound and vibration
     * settings.
     */
    public static void showSimpleNews(Context context, int serverApp, String message) {
        String appName = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true);

        int iconResId = R.drawable.notification_news;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);

        setCircularIcon(context, builder, bitmap);

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction(System.currentTimeMillis() + "");
        intent.putExtra("S", serverApp);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        builder.setCategory("msg");
        builder.setPriority(0);

        builder.setColor(0);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverApp, notification);
    }
}
