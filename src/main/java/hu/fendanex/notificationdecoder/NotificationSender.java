/*
 * Turns a decoded notification into a local notification with a wearable extension, or posts a
 * test one, and bundles each under a shared group summary. mirrorNotification first applies the
 * resend and display-off settings from the data holder. It then builds title and body through
 * MessageCreator, makes sure the channel exists, posts the notification and finally posts the
 * summary through createGroup. testNotification follows the same build path with fixed text and a
 * shorter timeout, and all posts open MainActivity when tapped.
 */
package hu.fendanex.notificationdecoder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import hu.fendanex.notificationdecoder.notifications.NotificationData;
import hu.fendanex.notificationdecoder.utils.MessageCreator;
import hu.fendanex.notificationdecoder.utils.general;

import java.util.Random;

/**
 * Send WearOS notifications.
 */
public class NotificationSender {

    /**
     * channelId must match the id the builders below pass, or on API 26+ their posts land on a
     * channel createChannels never registered.
     */
    static final String channelName = "Notification mirror";
    static final String channelNameHidden = "Notification hidden";
    static final String channelId = "channel-mirror";
    static final String channelIdHidden = "channel-hidden";

    /**
     * Shared by every mirrored and test notification and by the summary from createGroup, so the
     * system bundles them all under that one summary.
     */
    static final String groupName = "hu.fendanex.notificationdecoder.group_all";

    /**
     * create a WearOS notification from decoded Android notification,
     * send it to WearOS device
     */
    public void mirrorNotification(Context c, NotificationData nd) {
        // A null input is neither recorded nor posted.
        if (nd == null) {
            return;
        }

        // With doNotResend on, a notification already recorded through setNotificationHidden is
        // dropped here.
        if (general.dataHolder(c).doNotResend()
                && general.dataHolder(c).isNotificationHidden(nd)
        ) {
            general.log("NotificationSender", "mirrorNotification nd: " + nd.key + " not mirroring, hidden, already sent");
            return;
        }
        // A notification arriving while the screen is on is still recorded before returning, so
        // the resend check above can skip it on a later call.
        if (general.dataHolder(c).onlyWhenDisplayOff()
                && !general.dataHolder(c).isDisplayOff()
        ) {
            general.log("NotificationSender", "mirrorNotification nd: " + nd.key + " not mirroring, display is ON and send only when off");
            general.dataHolder(c).setNotificationHidden(nd);
            return;
        }

        general.log("NotificationSender", "mirrorNotification nd: " + nd.key);
        // Recorded before posting; nothing below returns early, so each notification that passes
        // both checks is both recorded and posted.
        general.dataHolder(c).setNotificationHidden(nd);

        // Tag plus the fixed id 1 identify the post: a new key adds a separate entry, while the
        // same key again replaces the earlier one.
        String nKey = nd.key;

        //the key is used as notification tag, '|' gets replaced
        nKey = nKey.replace("|", "..pipe..");

        // getMessage must return at least two entries: index 0 is the title, index 1 the body.
        String[] msg = MessageCreator.getMessage(c, nd);
        String mTitle = msg[0];
        String mBody = msg[1];

        Intent intent = new Intent(c, MainActivity.class);

        // Gets an instance of the NotificationManager service

        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26+ a post to a channel that does not exist is not shown, so the channel is
        // created before every post; repeating it with the same id adds no second channel.
        createChannels(notificationManager);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setContentIcon(R.drawable.ic_stat_name);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(c, channelId)
                // Set required fields, including the small icon, the
                // notification title, and text.
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(mTitle)
                .setGroup(groupName)
                .setContentText(mBody)
                .setAutoCancel(false)
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After a 24 hour period has elapsed
            mNotifyBuilder.setTimeoutAfter(86400000);
        }

        // All three builders use request code 0 with the same MainActivity intent, so they share
        // one PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(resultPendingIntent);

        mNotifyBuilder.extend(wearableExtender);

        // Builds the notification and issues it.
        notificationManager.notify(nKey, 1, mNotifyBuilder.build());
        // Posted after the child, and always with the same tag and id 2, so each call replaces the
        // one summary instead of adding another.
        createGroup(c);
    }

    /**
     * create a WearOS notification from test message,
     * send it to WearOS device
     */
    public void testNotification(Context c) {
        general.log("NotificationSender", "testNotification");

        // nextInt gives an index from 0 to words.length - 1, so Constants.words must be non-empty;
        // with 3 words the body ends in words[0], words[1] or words[2].
        String[] msg = MessageCreator.getMessage(c, "Test", "Hi there :-)\n" + Constants.words[new Random().nextInt(Constants.words.length)]);
        String mTitle = msg[0];
        String mBody = msg[1];

        // A fixed tag makes each test replace the previous test notification.
        String nKey = "test";

        Intent intent = new Intent(c, MainActivity.class);

        // Gets an instance of the NotificationManager service

        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        createChannels(notificationManager);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setContentIcon(R.drawable.ic_stat_name);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(c, channelId)
                // Set required fields, including the small icon, the
                // notification title, and text.
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(mTitle)
                .setGroup(groupName)
                .setContentText(mBody)
                .setAutoCancel(false)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After 5 minutes have elapsed
            mNotifyBuilder.setTimeoutAfter(300000);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyBuilder.setContentIntent(resultPendingIntent);

        mNotifyBuilder.extend(wearableExtender);

        // Builds the notification and issues it.
        notificationManager.notify(nKey, 1, mNotifyBuilder.build());
        createGroup(c);
    }

    /**
     * Posts the summary that collects every notification carrying groupName; id 2 keeps it apart
     * from the id 1 of the children, and unlike them it is auto-cancelled when tapped.
     */
    void createGroup(Context c) {
        general.log("NotificationSender", "groupNotification");

        String nContentTitle = "";
        String nContentText = "";

        Intent intent = new Intent(c, MainActivity.class);

        String nKey = "";

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        createChannels(notificationManager);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setContentIcon(R.drawable.ic_stat_name);

        NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(c, channelId)
                // Set required fields, including the small icon, the
                // notification title, and text.
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(nContentTitle)
                .setGroup(groupName)
                .setContentText(nContentText)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After a 24 hour period has elapsed
            summaryNotification.setTimeoutAfter(86400000);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        summaryNotification.setContentIntent(resultPendingIntent);

        summaryNotification.extend(wearableExtender);

        // Builds the notification and issues it.
        notificationManager.notify(nKey, 2, summaryNotification.build());
    }

    /**
     * Registers the one channel all three builders use, at minimum importance, which keeps it
     * silent and out of the status bar; below API 26 there are no channels.
     */
    void createChannels(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
