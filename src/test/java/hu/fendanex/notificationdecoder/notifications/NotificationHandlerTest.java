/*
 * Feeds notifications built with NotificationCompat into NotificationHandler.newNotification and
 * checks the NotificationData it returns, or its null. Keys follow the status-bar form
 * user|package|id|tag|uid. The package, id and tag read back from the data match those fields of
 * the key, and the notification itself carries none of them.
 */
package hu.fendanex.notificationdecoder.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import hu.fendanex.notificationdecoder.AppTestBase;
import hu.fendanex.notificationdecoder.R;

import org.junit.Test;

public class NotificationHandlerTest extends AppTestBase {
    /**
     * Channel "c" and a small icon give a minimal notification; each test adds only the fields it
     * checks.
     */
    private NotificationCompat.Builder builder() {
        return new NotificationCompat.Builder(ctx, "c").setSmallIcon(R.drawable.ic_stat_name);
    }

    /**
     * Only the key and the notification vary; the other arguments are the same for every case.
     */
    private NotificationData read(String key, Notification notification) {
        return NotificationHandler.newNotification(ctx, key, 5L, notification, -1, "test");
    }

    @Test
    public void groupSummariesAndNotificationsWithoutTextGiveNothingToMirror() {
        // Both a group summary and a notification with neither title nor text yield null, so
        // callers must check for null before mirroring.
        assertNull(read("0|com.whatsapp|3|null|10123",
                builder().setContentTitle("2 chats").setGroup("g").setGroupSummary(true).build()));
        assertNull(read("0|com.whatsapp|3|null|10123", builder().build()));
    }

    @Test
    public void aNotificationIsReadWithItsAppKeyFlagsAndProgress() {
        // A fake installed app labelled Files lets the app name come from the package's label;
        // progress 30 of max 100 reads as "30/100".
        installApp("com.example.files", "Files", 0, true);
        NotificationData data = read("0|com.example.files|7|null|10123", builder().setContentTitle("photo.jpg")
                .setContentText("Downloading").setProgress(100, 30, false).setOngoing(true).setLocalOnly(true).build());
        assertEquals("Files", data.appName);
        assertEquals("photo.jpg", data.notificationTitle);
        assertEquals("30/100", data.progress);
        assertTrue(data.isOngoing);
        assertTrue(data.localNotification);
        assertEquals("com.example.files", data.getPackage());
        assertEquals(Integer.valueOf(7), data.getId());
        assertNull(data.getTag());
        assertFalse(data.isDismissed());

        // For a package that is not installed, the app name falls back to "Notification", the
        // title comes back empty, the tag comes from the key, and the missing progress leaves
        // isProgress false.
        NotificationData unknown = read("0|com.example.gone|1|tag|10124", builder().setContentTitle("Anna").setContentText("anna: hi").build());
        assertEquals("Notification", unknown.appName);
        assertEquals("", unknown.notificationTitle);
        assertEquals("tag", unknown.getTag());
        assertFalse(unknown.isProgress);
    }
}
