/*
 * Feeds StatusBarNotifications straight into the app's NotificationListener, as the system would,
 * and reads back what it posted through Robolectric's notification manager shadow. Setup grants
 * access, turns the service on and installs a labelled chat app, so each post from that package
 * leads to a mirror at id 1, tagged with the source key, plus a notification at id 2 with an empty
 * tag. The tests change DataHolder or AppConfig settings between posts and check the mirror's
 * title and body, when nothing is mirrored, cancelling on removal, a search while unbound and the
 * rebind path.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationListenerTest extends AppTestBase {
    private NotificationListener listener;
    private ShadowNotificationManager posted;
    /**
     * Raised on every post through the two-argument sbn, so each source gets its own key and
     * therefore its own mirror tag.
     */
    private int nextId = 1;

    @Before
    public void serviceOn() {
        grantNotificationAccess();
        settings().serviceEnable(true);
        installApp("com.whatsapp", "WhatsApp", 0, true);
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Shadow of the app's own NotificationManager, which records every notification the
        // listener posts, by tag and id.
        posted = shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    private NotificationCompat.Builder chat(String title, String text) {
        return new NotificationCompat.Builder(ctx, "chats").setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title).setContentText(text);
    }

    private StatusBarNotification sbn(String pkg, Notification notification) {
        return sbn(pkg, nextId++, notification);
    }

    /**
     * Tag is null and uid is 10123, so the key reads "0|<pkg>|<id>|null|10123"; the same id and
     * package always give the same key.
     */
    private static StatusBarNotification sbn(String pkg, int id, Notification notification) {
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, notification,
                UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis());
    }

    /** The mirror's tag: the source's key with '|' written as "..pipe..". */
    private static String mirrorTag(StatusBarNotification source) {
        // Replaces every '|', not just the first; the mirror's tag must match what the listener
        // uses, or lookups return null.
        return source.getKey().replace("|", "..pipe..");
    }

    /** Posts a WhatsApp notification as the system would, and gives the mirror that it led to. */
    private Notification post(NotificationCompat.Builder builder) {
        StatusBarNotification source = sbn("com.whatsapp", builder.build());
        listener.onNotificationPosted(source);
        // Null means the listener posted no mirror for this source.
        return posted.getNotification(mirrorTag(source), 1);
    }

    private static String title(Notification n) {
        // Throws if the mirror has no title extra; these tests expect one on every mirror they
        // read.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String body(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anotherAppsNotificationIsMirroredAsPlainText() {
        Notification mirror = post(chat("Anna", "Hi \ud83d\udc4b"));
        assertEquals("channel-mirror", mirror.getChannelId());
        assertEquals("Anna", title(mirror));
        // The emoji in the source comes back as a word between bars, so the mirror's text carries
        // no emoji.
        assertEquals("Hi |wave|", body(mirror));
        // Alongside the mirror there is one more notification, at id 2 with an empty tag, which
        // gives the count of 2.
        assertNotNull(posted.getNotification("", 2));
        assertEquals(2, posted.size());
    }

    @Test
    public void settingsShapeTheTitleAndBody() {
        settings().setTitleType(3);
        settings().setBodyLimit(50);
        settings().setRemoveAccents(true);
        settings().setConvertToUppercase(true);
        Notification mirror = post(chat("\u00c1nna", "\u00c1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p, "
                + "we meet at five near the old bridge \ud83c\udf55"));
        // Title type 3 joins the first three letters of the app label and of the sender, with the
        // accent removed and in upper case: "WHA" and "ANN".
        assertEquals("WHA:ANN", title(mirror));
        // The 50-char limit cuts the message text only: the sender line "ANNA \n" comes first and
        // isn't counted, the text stops after "THE O", the 50th char, and "..." follows, so the
        // emoji at the end is dropped.
        assertEquals("ANNA \nARVIZTURO TUKORFUROGEP, WE MEET AT FIVE NEAR THE O...", body(mirror));

        settings().setTitleType(6);
        settings().setConvertToUppercase(false);
        mirror = post(chat("Bob", "Pizza \ud83c\udf55"));
        // Type 6 takes the title from the installed app's label and moves the sender to the first
        // body line.
        assertEquals("WhatsApp", title(mirror));
        assertEquals("Bob \nPizza |pizza|", body(mirror));
    }

    @Test
    public void longInboxAndConversationNotificationsGiveTheirLinesAsSet() {
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().addLine("one").addLine("two").addLine("three");
        NotificationCompat.MessagingStyle conversation = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Me").build())
                .setConversationTitle("Friends").setGroupConversation(true)
                .addMessage("hi", 1, new Person.Builder().setName("Bob").build())
                .addMessage("yo", 2, new Person.Builder().setName("Cy").build());

        assertEquals("a long story", body(post(chat("Anna", "a long").setStyle(new NotificationCompat.BigTextStyle().bigText("a long story")))));
        // By default only the newest inbox line and the last conversation message, with its
        // sender, reach the body.
        assertEquals("three", body(post(chat("Mail", "3 new").setStyle(inbox))));
        assertEquals("Cy: yo", body(post(chat("Friends", "2 new").setStyle(conversation))));

        settings().setDisplayOnlyNewest(false);
        // With every line shown, each line gets a "- " prefix and by default comes newest first.
        assertEquals("- three\n- two\n- one", body(post(chat("Mail", "3 new").setStyle(inbox))));
        settings().setInboxReverse(false);
        assertEquals("- one\n- two\n- three", body(post(chat("Mail", "3 new").setStyle(inbox))));
        Notification friends = post(chat("Friends", "2 new").setStyle(conversation));
        assertEquals("Friends", title(friends));
        // A conversation with every message shown keeps its title and writes each message as
        // sender, "- ", then text, oldest first.
        assertEquals("Bob- hi\nCy- yo", body(friends));
    }

    @Test
    public void nothingIsMirroredForAnAppThatIsOffOrAnOngoingNotification() {
        new AppConfig(ctx, "com.whatsapp").setEmojiEnabled(false);
        assertNull(post(chat("Anna", "Hi")));
        // Puts the app back on its default so the ongoing checks below aren't blocked by the
        // per-app switch.
        new AppConfig(ctx, "com.whatsapp").setEmojiDefault();

        // An ongoing notification is skipped until showOngoing is set.
        assertNull(post(chat("Music", "Playing").setOngoing(true)));
        settings().setShowOngoing(true);
        assertNotNull(post(chat("Music", "Playing").setOngoing(true)));
    }

    @Test
    public void aRepeatIsNotMirroredWhileDoNotResendIsSetButAChangedTextIs() {
        Notification notification = chat("Anna", "Hi").build();
        StatusBarNotification source = sbn("com.whatsapp", notification);
        listener.onNotificationPosted(source);
        // Clears the recorded posts, so the sizes below count only what the later posts add.
        ctx.getSystemService(NotificationManager.class).cancelAll();

        listener.onNotificationPosted(source);
        // The same source, unchanged, is dropped while doNotResend is at its default.
        assertEquals(0, posted.size());
        listener.onNotificationPosted(sbn("com.whatsapp", source.getId(), chat("Anna", "Hi again").build()));
        // Same id and key but new text counts as new, so a mirror and the id 2 notification are
        // posted again.
        assertEquals(2, posted.size());
        ctx.getSystemService(NotificationManager.class).cancelAll();
        settings().setDoNotResend(false);
        listener.onNotificationPosted(source);
        // With doNotResend off the unchanged source goes through, but the count stays 2, as the
        // same tag and id replace the earlier mirror instead of adding one.
        assertEquals(2, posted.size());
    }

    @Test
    public void nothingIsMirroredWhileTheScreenIsOnIfOnlyWhenDisplayOffIsSet() {
        settings().setOnlyWhenDisplayOff(true);
        assertNull(post(chat("Anna", "Hi")));
        // Restricted input mode here stands for the display-off state that lets the second post
        // through.
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        assertNotNull(post(chat("Anna", "Are you there?")));
    }

    @Test
    public void aMirrorIsCancelledWithItsSourceAndTheGroupWithTheLastMirror() {
        StatusBarNotification source = sbn("com.whatsapp", chat("Anna", "Hi").build());
        shadowOf(listener).addActiveNotification(source);
        listener.onNotificationPosted(source);
        String tag = mirrorTag(source);
        // Builds the mirror as the system would list it: the app's own package, id 1 and the
        // mirror tag, so the listener can match it to its source.
        StatusBarNotification mirror = new StatusBarNotification(ctx.getPackageName(), ctx.getPackageName(), 1, tag,
                10001, 0, posted.getNotification(tag, 1), UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(mirror);

        StatusBarNotification other = sbn("com.whatsapp", chat("Bob", "Yo").build());
        shadowOf(listener).addActiveNotification(other);
        listener.cancelNotification(other.getKey());
        listener.onNotificationRemoved(other, null);
        // Removing a source that had no mirror leaves the other two active ones untouched.
        assertEquals(2, listener.getActiveNotifications().length);

        listener.cancelNotification(source.getKey());
        listener.onNotificationRemoved(source, null);
        // Removing the source takes its mirror with it, but the id 2 notification stays while the
        // mirror's own removal is still pending.
        assertEquals(0, listener.getActiveNotifications().length);
        assertNotNull(posted.getNotification("", 2));

        listener.onNotificationRemoved(mirror, null);
        // Only once the removal of the last mirror is handled does the id 2 notification go as
        // well.
        assertNull(posted.getNotification("", 2));
    }

    @Test
    public void aSearchFindsNothingWhileTheListenerIsUnbound() {
        // A listener whose getActiveNotifications returns null; searchNotification must return
        // null for it rather than fail.
        NotificationListener.instance = new NotificationListener() {
            @Override
            public StatusBarNotification[] getActiveNotifications() {
                return null; // as the system answers an unbound listener
            }
        };
        assertNull(NotificationListener.searchNotification("Anna", ctx));
    }

    @Test
    public void rebindActionTogglesTheListenerAndAsksForARebindAsDoesADisconnect() {
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // The rebind command leaves the listener component enabled and adds exactly one rebind
        // request; a disconnect adds one more.
        listener.onStartCommand(new Intent("REBIND_ACTION"), 0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(ctx, NotificationListener.class)));
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        listener.onListenerDisconnected();
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount());
    }
}
