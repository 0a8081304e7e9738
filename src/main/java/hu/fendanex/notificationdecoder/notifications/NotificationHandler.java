package hu.fendanex.notificationdecoder.notifications;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import hu.fendanex.notificationdecoder.utils.general;

/**
 * Turns a posted or removed notification into NotificationData.
 */
public class NotificationHandler {
    /**
     * The system's key, "user|package|id|tag|uid".
     */
    public static String getKeyFromSbn(StatusBarNotification sbn) {
        return sbn.getKey();
    }

    /**
     * Null where there is nothing to mirror: a group summary, or no title and no text.
     */
    public static NotificationData newNotification(Context ctx, String key, long postTime, Notification notification, int dismissReason, String logPrefix) {
        // A summary's children are posted as notifications of their own, so mirroring the summary
        // too would repeat them.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return null;

        NotificationTextParser parser = new NotificationTextParser(ctx, notification, logPrefix);
        // Title may be null, but text must never be null here, or this line throws.
        if (TextUtils.isEmpty(parser.title) && parser.text.isEmpty()) return null;

        // The app name is looked up from the key's package part, not read from the notification.
        return new NotificationData(notification.contentIntent,
                general.getAppName(ctx, NotificationData.getPackage(key)), parser.title, parser.text,
                (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0,
                (notification.flags & Notification.FLAG_LOCAL_ONLY) != 0,
                key, parser.progress, parser.progressMax, postTime, dismissReason, logPrefix);
    }
}
