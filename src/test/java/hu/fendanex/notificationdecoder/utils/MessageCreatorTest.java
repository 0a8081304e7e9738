/*
 * Checks MessageCreator.getMessage, which turns a NotificationData into a two-element array of
 * title and body. Cases cover each title type stored in settings and the per-app app-name option.
 * The helper stores the title type before each call, so settings must be set before getMessage
 * runs. Every case uses the same com.whatsapp key, so the AppConfig written for that package
 * applies.
 */
package hu.fendanex.notificationdecoder.utils;

import static org.junit.Assert.assertArrayEquals;

import hu.fendanex.notificationdecoder.AppConfig;
import hu.fendanex.notificationdecoder.AppTestBase;
import hu.fendanex.notificationdecoder.notifications.NotificationData;

import org.junit.Test;

public class MessageCreatorTest extends AppTestBase {
    private String[] message(int titleType, String appName, String sender, String body) {
        settings().setTitleType(titleType);
        return MessageCreator.getMessage(ctx, new NotificationData(null, appName, sender, body, false, false,
                "0|com.whatsapp|1|null|10123", "", "", 0, -1, "test"));
    }

    @Test
    public void titleTypesPlaceTheSenderAndTheAppName() {
        // Type 1 cuts the title to 7 characters; for the long sender "Alexander the Great" the
        // full name also goes above the body, while "Annabella" loses only two letters and the
        // body stays "Hi".
        assertArrayEquals(new String[]{"Annabel", "Hi"}, message(1, "WhatsApp", "Annabella", "Hi"));
        assertArrayEquals(new String[]{"Alexand", "Alexander the Great \nHi"}, message(1, "WhatsApp", "Alexander the Great", "Hi"));
        // Type 2 puts the app name, cut to 7, in the title and the sender in the body; type 4
        // gives "." as the title with the sender and a blank line above the body; type 6 uses the
        // sender trimmed of its trailing space.
        assertArrayEquals(new String[]{"WhatsAp", "Anna \nHi"}, message(2, "WhatsApp", "Anna", "Hi"));
        assertArrayEquals(new String[]{".", "Anna\n\nHi"}, message(4, "WhatsApp", "Anna", "Hi"));
        assertArrayEquals(new String[]{"Anna", "Hi"}, message(5, "WhatsApp", "Anna", "Hi"));
        assertArrayEquals(new String[]{"mail", "Hi"}, message(6, "Mail", "mail ", "Hi"));
        assertArrayEquals(new String[]{"Anna", "Hi"}, message(7, "WhatsApp", "Anna", "Hi"));
    }

    @Test
    public void appNamesShowOnlyWhenPaidAndEnabledForTheApp() {
        // With the app-name option on, type 0 still shows only the sender until a supporter
        // purchase is stored; after that it shows app name and sender joined by a space, and an
        // empty sender leaves the app name alone.
        new AppConfig(ctx, "com.whatsapp").setAppnameEnabled(true);
        assertArrayEquals(new String[]{"Anna", "Hi"}, message(0, "WhatsApp", "Anna", "Hi"));
        settings().setPurchase("supporter_2");
        assertArrayEquals(new String[]{"WhatsApp Anna", "Hi"}, message(0, "WhatsApp", "Anna", "Hi"));
        assertArrayEquals(new String[]{"WhatsApp", "Anna \nHi"}, message(7, "WhatsApp", "Anna", "Hi"));
        assertArrayEquals(new String[]{"WhatsApp", "Hi"}, message(0, "WhatsApp", "", "Hi"));
    }
}
