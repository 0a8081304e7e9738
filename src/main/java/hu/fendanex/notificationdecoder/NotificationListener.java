/*
 * Notification listener service that receives posted and removed notifications from the system,
 * turns each into a NotificationData through NotificationHandler, and acts on it. onCreate stores
 * the instance in a static field and keeps the application context; the static helpers that use
 * that instance return false, an empty array or nothing when it is null. A posted notification
 * passes the checks in general and the settings in DataHolder and AppConfig before
 * NotificationSender mirrors it. A removal triggers cleanOwnNotification, which dismisses an own
 * notification left without its source and cancels the group entry. The service can also restart
 * its listener binding by toggling its component and, from Android N on, by requesting a rebind.
 */
package hu.fendanex.notificationdecoder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import hu.fendanex.notificationdecoder.notifications.NotificationData;
import hu.fendanex.notificationdecoder.notifications.NotificationHandler;
import hu.fendanex.notificationdecoder.utils.general;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationListener extends NotificationListenerService {

    /**
     * Set in onCreate and cleared in onDestroy; the static methods reach the running listener
     * through it.
     */
    public static NotificationListener instance;
    public boolean foregroundNotificationStarted = false;
    /**
     * Application context from onCreate; the notification callbacks return early while it is null.
     */
    public Context ctx = null;

    @Override
    public void onListenerConnected() {
        // From N on, the active notifications are fetched once when the listener connects and the
        // result is discarded; any exception from that fetch is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            try {
                getActiveNotifications();
            } catch (Exception ignored) {}

        super.onListenerConnected();
        general.log("notificationListener oLC", "Listener connected");
    }

    /**
     * Schedules a repeating wake-up alarm, first one minute from now and then every 60 seconds,
     * that starts this service with REBIND_ACTION so that onStartCommand reconnects the listener.
     */
    private void alarmIt() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar is lenient by default, so adding 1 to MINUTE rolls over correctly; for example
        // 10:59 becomes 11:00.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
        Intent intent = new Intent(this, NotificationListener.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("REBIND_ACTION");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 1000, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only REBIND_ACTION intents trigger a reconnect; any other start just returns sticky.
            if (intent.getAction() != null && intent.getAction().equals("REBIND_ACTION")) {
                tryReconnectService();
            }
        }
        /*
            We want this service to continue running until it is explicitly
            stopped, so return sticky.
        */
        return START_STICKY;
    }

    /**
     * Disabling and then re-enabling the component prompts the system to rebind the listener;
     * requestRebind is added on N and above, where the platform provides it.
     */
    public void tryReconnectService() {
        toggleNotificationListenerService();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            requestRebind(new ComponentName(getApplicationContext(), NotificationListener.class));
    }

    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();

        // DONT_KILL_APP keeps the app process alive while the component state flips.
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onListenerDisconnected() {
        // Before N there is no requestRebind, so a disconnection there is neither handled nor
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(this, NotificationListener.class));

            general.log("notificationListener oLD", "Listener disconnected");
        }
    }

    @Override
    public void onDestroy() {
        general.log("notificationListener oD", "Listener stopped...");
        // Clearing the static reference makes the static helpers fall back to their empty results.
        instance = null;
    }

    @Override
    public void onCreate() {
        general.log("notificationListener oC", "Creating Listener...");
        instance = this;
        ctx = getApplicationContext();

        general.log("notificationListener oC", "Finished creating Notification Listener...");

        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The tag ends in O for this app's own notifications and in A for those of any other app,
        // which tells them apart in the logs.
        String TAG = "notificationListener oNP " + (sbn.getPackageName().equals("hu.fendanex.notificationdecoder") ? "O" : "A");

        general.log(TAG, "\nGot new jellybean notification-------------------------------------------------------------------------------------------------------------");
        // Callbacks that arrive before onCreate has stored the context are dropped.
        if (ctx == null) return;

        if (!general.needNotificationToReceive(ctx)) {
            return;
        }

        DataHolder dataHolder = general.dataHolder(ctx);
        if (!dataHolder.isServiceEnabledAndCanWork()) {
            return;
        }

        NotificationData nd = null;
        try {
            // -1 is passed where onNotificationRemoved passes its reason value.
            nd = NotificationHandler.newNotification(ctx, NotificationHandler.getKeyFromSbn(sbn), sbn.getPostTime(), sbn.getNotification(), -1, TAG);
        } catch (NullPointerException e) {
            general.log(TAG, " NullPointerException: " + NotificationHandler.getKeyFromSbn(sbn) + " " + e.toString());
        }

        if (nd == null) return;

        // Ongoing notifications are mirrored only when the showOngoing setting is on.
        if (nd.isOngoing && !dataHolder.showOngoing()) return;

        AppConfig appConfig = new AppConfig(ctx, nd.getPackage());
        // The notification is mirrored only when the source app's AppConfig reports emojiEnabled.
        if (appConfig.emojiEnabled())
            (new NotificationSender()).mirrorNotification(ctx, nd);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        // Unlike in onNotificationPosted, sbn is checked for null before its package is read.
        String TAG = "notificationListener oNR " + (sbn != null && sbn.getPackageName().equals("hu.fendanex.notificationdecoder") ? "O" : "A");

        if (ctx == null) return;

        if (sbn == null) {
            general.log(TAG, "\n\nNotification removed, NO SBN --------------------------------------------------");
            return;
        }

        if (!general.needNotificationToReceive(ctx)) {
            general.log(TAG, "\n\nNotification removed, needNotificationToReceive=false --------------------------------------------");
            return;
        }

        DataHolder dataHolder = general.dataHolder(ctx);
        if (!dataHolder.isServiceEnabledAndCanWork()) {
            return;
        }

        // The reason is always 0 in this callback and is passed on to NotificationHandler as it
        // is.
        int reason = 0;

        general.log(TAG, "\n\nNotification removed, reason: " + reason + " -------------------------------------------------------");

        NotificationData nd = null;
        try {
            nd = NotificationHandler.newNotification(ctx, NotificationHandler.getKeyFromSbn(sbn), sbn.getPostTime(), sbn.getNotification(), reason, TAG);
        } catch (NullPointerException e) {
            general.log(TAG, "Notification removed, NullPointerException: " + NotificationHandler.getKeyFromSbn(sbn) + " " + e.toString());
        }

        // Own notifications are reconciled only when the removed notification could be turned into
        // data.
        if (nd == null) return;

        cleanOwnNotification(ctx);
    }

    /**
     * Asks the current ranking whether the notification with this key falls outside the active
     * interruption filter; a missing instance, key, ranking map or ranking entry all yield false.
     */
    public static boolean isNotificationFilteredByDoNotInterrupt(String key) {
        if (instance == null) return false;
        if (key == null) return false;
        RankingMap rankingMap = instance.getCurrentRanking();
        if (rankingMap == null) return false;
        NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
        if (!rankingMap.getRanking(key, ranking)) return false;
        return !ranking.matchesInterruptionFilter();
    }

    /**
     * Cancels a notification by key through the running listener; exceptions from
     * cancelNotification are swallowed, so a stale key only produces the log line.
     */
    public static void dismissNotification(String lolipopKey) {
        general.log("notificationListener dN", "dismissing from phone, key: " + lolipopKey + ", instance: " + (instance != null) + ", lolipopKey: " + (lolipopKey != null));

        if (instance == null) return;

        if (lolipopKey != null) {
            try {
                instance.cancelNotification(lolipopKey);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Never returns null: a missing instance, a null result or any exception each give an empty
     * array.
     */
    public static StatusBarNotification[] getCurrentNotifications() {
        general.log("notificationListener gCN", "instance: " + (instance == null ? "null" : instance.toString()));

        if (instance == null) {
            return new StatusBarNotification[0];
        }

        try {
            StatusBarNotification[] active = instance.getActiveNotifications();
            // null while the listener is unbound
            return active == null ? new StatusBarNotification[0] : active;
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    /**
     * Returns the first active notification whose app name, title or body contains the text,
     * checked in that order; a null text or no match returns null.
     */
    public static NotificationData searchNotification(String quickSearchText, Context ctx) {
        StatusBarNotification[] sbns = NotificationListener.getCurrentNotifications();
        for (StatusBarNotification sbn : sbns) {
            NotificationData n = null;
            try {
                n = NotificationHandler.newNotification(ctx, NotificationHandler.getKeyFromSbn(sbn), sbn.getPostTime(), sbn.getNotification(), -1, "notificationListener sN");
            } catch (NullPointerException e) {
                general.log("notificationListener sN", "NullPointerException: " + NotificationHandler.getKeyFromSbn(sbn) + " " + e.toString());
            }

            if (n == null) continue;
            if (quickSearchText == null) continue;

            if (n.appName.contains(quickSearchText)) {
                return n;
            }
            if (n.notificationTitle.contains(quickSearchText)) {
                return n;
            }
            if (n.notificationBody.contains(quickSearchText)) {
                return n;
            }
        }

        return null;
    }

    /**
     * Finds this app's own notification whose tag maps back to nd.key. When no own notification
     * exists, or the match is the only one, it also cancels the entry posted with an empty tag and
     * id 2.
     */
    public static NotificationData searchOwnNotification(Context ctx, NotificationData nd) {
        general.log("notificationListener sON", "Notification searching: " + nd.key);
        NotificationData searchedNotification = null;
        StatusBarNotification[] sbns = NotificationListener.getCurrentNotifications();
        int notificationDataOwnCount = 0;
        for (StatusBarNotification sbn : sbns) {
            NotificationData n = null;
            try {
                n = NotificationHandler.newNotification(ctx, NotificationHandler.getKeyFromSbn(sbn), sbn.getPostTime(), sbn.getNotification(), -1, "notificationListener sON");

            } catch (NullPointerException e) {
                general.log("notificationListener sON", "NullPointerException: " + NotificationHandler.getKeyFromSbn(sbn) + " " + e.toString());
            }
            if (n == null) continue;
            // Only notifications flagged as own count toward the total and can match.
            if (!n.isOwn()) continue;

            notificationDataOwnCount++;
            // Tags hold the source key with each | written as ..pipe..; restoring it allows a
            // direct comparison, so a tag a..pipe..b matches the key a|b.
            String findKey = n.getTag().replace("..pipe..", "|");
            if (findKey.equals(nd.key)) {
                // There is no break, so counting covers every entry and the last match wins.
                searchedNotification = n;
            }
        }
        general.log("notificationListener sON", "Notification found: " + (searchedNotification == null ? "null" : searchedNotification.key));

        // For example, two own notifications with one match give a count of 2 and the group stays;
        // a single matching one gives a count of 1 and the group is cancelled.
        if (notificationDataOwnCount == 0 || (notificationDataOwnCount == 1 && searchedNotification != null)) {
            general.log("notificationListener sON", "Removing group, notificationDataOwnCount: " + notificationDataOwnCount);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("", 2);
        }


        return searchedNotification;
    }

    /**
     * Splits the active notifications into own and foreign ones, dismisses an own notification
     * whose source key is no longer among the foreign ones, and cancels the group entry when no
     * own notifications are active.
     */
    public static void cleanOwnNotification(Context context) {
        StatusBarNotification[] sbns = NotificationListener.getCurrentNotifications();
        ArrayList<NotificationData> notOwnNotifications, ownNotifications;

        general.log("notificationListener cON", "Creating list of notOwn and own notifications ... ");
        notOwnNotifications = new ArrayList<>();
        ownNotifications = new ArrayList<>();
        if (sbns != null)
            for (StatusBarNotification sbn : sbns) {
                NotificationData n = null;
                try {
                    n = NotificationHandler.newNotification(context, NotificationHandler.getKeyFromSbn(sbn), sbn.getPostTime(), sbn.getNotification(), -1, "notificationListener cON");
                } catch (NullPointerException e) {
                    general.log("notificationListener cON", "NullPointerException: " + NotificationHandler.getKeyFromSbn(sbn) + " " + e.toString());
                }
                if (n == null) continue;
                else if (n.isOwn())
                    ownNotifications.add(n);
                else
                    notOwnNotifications.add(n);
            }
        general.log("notificationListener cON", "Notification found: notOwn: " + notOwnNotifications.size() + ", own: " + ownNotifications.size());

        // Dismiss the first own notification whose source notification is gone
        for (NotificationData nd : ownNotifications) {
            String tag = nd.getTag().replace("..pipe..", "|");

            boolean can = false;
            for (NotificationData n : notOwnNotifications)
                if (n.key.equals(tag)) {
                    can = true;
                    break;
                }
            // The break limits each call to one dismissal, so several orphaned own notifications
            // are cleared over successive calls.
            if (!can) {
                // nd.key is the own notification's key, which dismissNotification passes to
                // cancelNotification.
                dismissNotification(nd.key);
                break;
            }
        }
        // The count is taken before the dismissal above, so an own notification dismissed in this
        // call still counts, and the group survives until a later call finds none.
        if (ownNotifications.size() < 1) {
            general.log("notificationListener cON", "Removing group, ownNotifications: " + ownNotifications.size());

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("", 2);
        }
    }

}
