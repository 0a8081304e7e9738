/*
 * Presses the main screen's test button and checks the dialog it shows and the two notifications
 * it posts. The first is the mirror-channel notification with tag "test" and id 1. The second is a
 * group summary with an empty tag and id 2 in the same group.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import hu.fendanex.notificationdecoder.utils.emojiDecoder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TestNotificationTest extends AppTestBase {
    @Test
    public void testButtonPostsTheTestNotificationAndItsGroup() {
        settings().setTutorialDone(true);
        MainActivity activity = start();
        click(activity, R.id.buttonTest);
        assertEquals(activity.getString(R.string.testing_text2), message(latestDialog()));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification test = shadowOf(manager).getNotification("test", 1);
        assertEquals("channel-mirror", test.getChannelId());
        assertEquals("Test", test.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<String> bodies = new ArrayList<>();
        // The body is a fixed greeting plus one of Constants.words converted by
        // emojiDecoder.toText and trimmed, so whichever word was used, the body must equal one of
        // these candidates.
        for (String word : Constants.words) bodies.add("Hi there :-)\n" + emojiDecoder.toText(word).trim());
        String body = test.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(body, bodies.contains(body));
        // The body must be entirely ASCII, so no emoji survives the conversion.
        assertTrue(body, body.matches("[\\p{ASCII}]+"));

        Notification group = shadowOf(manager).getNotification("", 2);
        assertTrue((group.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(test.getGroup(), group.getGroup());
    }
}
