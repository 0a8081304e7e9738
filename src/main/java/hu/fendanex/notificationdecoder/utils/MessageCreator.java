/*
 * Builds the title and body strings shown for a notification. getMessage(Context,
 * NotificationData) picks a title from the title type in the shared DataHolder settings and
 * decides whether the app name, the sender or both must still be put in front of the body. It then
 * shortens the body and passes both strings to getMessage(Context, String, String) for the text
 * settings. The short-title helpers cut names to shortTitleLength characters, and forceNoAppname
 * detects an app name equal to the sender.
 */
package hu.fendanex.notificationdecoder.utils;

import android.content.Context;

import hu.fendanex.notificationdecoder.AppConfig;
import hu.fendanex.notificationdecoder.notifications.NotificationData;

import static hu.fendanex.notificationdecoder.utils.emojiDecoder.removeAccents;
import static hu.fendanex.notificationdecoder.utils.emojiDecoder.toText;
import static hu.fendanex.notificationdecoder.utils.general.dataHolder;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MessageCreator {
    // shortAppSender takes shortTitleLength / 2 = 3 characters from each name, so app "WhatsApp"
    // with sender "Anna" gives "WHA:Ann".
    private static final int shortTitleLength = 7;

    // Accents are removed before uppercasing, and toText runs last on the result of both optional
    // steps; trimming happens only after toText.
    public static String[] getMessage(Context c, String title, String body) {
        if (dataHolder(c).removeAccents()) {
            title = removeAccents(title);
            body = removeAccents(body);
        }

        if (dataHolder(c).convertToUppercase()) {
            title = title.toUpperCase();
            body = body.toUpperCase();
        }

        title = toText(title).trim();
        body = toText(body).trim();

        return new String[]{
                title,
                body};
    }

    public static String[] getMessage(Context c, NotificationData data) {
        AppConfig appConfig = new AppConfig(c, data.getPackage());
        // Starts from the per-app setting, but an app name equal to the sender (forceNoAppname)
        // always suppresses it so the same text is not shown twice.
        boolean noAppName = !appConfig.appnameEnabled();
        String tempTitle = "";
        boolean noSender = false;
        if (forceNoAppname(data)) noAppName = true;
        if (data.notificationTitle.isEmpty()) noSender = true;

        // The title is only treated as duplicated when the full name is at most 10 characters
        // long.
        int limit = 11;

        // Cases 3, 1 and 2 fall through, and each fills tempTitle only while it is still empty, so
        // 3 tries shortAppSender, then shortSender, then shortApp.
        switch (dataHolder(c).getTitleType()) {
            case 3:
                // short app and sender combined
                tempTitle = shortAppSender(data);
                // falls through
            case 1:
                // short sender
                if (tempTitle.isEmpty()) {
                    tempTitle = shortSender(data);
                }
                // falls through
            case 2:
                // short app
                if (tempTitle.isEmpty()) {
                    tempTitle = shortApp(data);
                }

                // hide app name / sender in the body when the short title already shows it
                if (data.appName.toLowerCase()
                        .substring(0, Math.min(data.appName.length(), shortTitleLength))
                        .equals(tempTitle.toLowerCase())
                        && data.appName.length() < limit) {
                    // For example, app "Messenger" (9 characters, under limit) gives the short
                    // title "Messeng", which matches its first 7 lowercased characters, so the
                    // body does not repeat the app name.
                    noAppName = true;
                }
                if (data.notificationTitle.toLowerCase()
                        .substring(0, Math.min(data.notificationTitle.length(), shortTitleLength))
                        .equals(tempTitle.toLowerCase())
                        && data.notificationTitle.length() < limit) {
                    // Same rule for the sender. A combined "WHA:Ann" title matches neither prefix,
                    // so both names stay in the body.
                    noSender = true;
                }
                break;
            // Leaves tempTitle empty, so the title becomes "." and the body gets the full
            // app-and-sender prefix unless a flag was set earlier.
            case 4:
                // no title
                break;
            case 5:
                // sender only
                tempTitle = data.notificationTitle;
                noSender = true;
                break;
            case 6:
                // app name as title, sender in the body
                if (forceNoAppname(data)) {
                    tempTitle = data.notificationTitle;
                    noSender = true;
                } else {
                    tempTitle = data.appName;
                    noAppName = true;
                }
                break;
            case 7:
                // app name if enabled, otherwise sender
                if (!forceNoAppname(data) && appConfig.appnameEnabled()) {
                    tempTitle = data.appName;
                } else {
                    tempTitle = data.notificationTitle;
                    noSender = true;
                }
                noAppName = true;
                break;
            // The full title already holds both names, so neither is repeated in the body.
            default:
                tempTitle = fullTitle(c, data);
                noSender = true;
                noAppName = true;
                break;
        }

        String showTitle = tempTitle;
        String separator = " \n";

        // An empty title is replaced by "." and the separator gains a blank line.
        if (showTitle.isEmpty()) {
            showTitle = ".";
            separator = "\n \n";
        }

        String text = cutBody(c, data.notificationBody);
        // Exactly one prefix is added: the app name, the sender, or fullTitle when both are
        // needed. No prefix is added when both flags are set.
        if (!noAppName && noSender) {
            text = data.appName + separator + text;
        }
        if (noAppName && !noSender) {
            text = data.notificationTitle + separator + text;
        }

        if (!noAppName && !noSender) {
            text = fullTitle(c, data) + separator + text;
        }

        return getMessage(c, showTitle, text);
    }

    private static String cutBody(Context c, String body) {
        // A body over the limit is cut to limit characters plus "...": with a limit of 100, a
        // 150-character body becomes 103 characters.
        return (body.length() > dataHolder(c).getBodyLimit()) ? body.substring(0, Math.min(body.length(), dataHolder(c).getBodyLimit())) + "..." : body;
    }

    private static String fullTitle(Context c, NotificationData data) {
        AppConfig appConfig = new AppConfig(c, data.getPackage());
        String fullTitle = "";

        // The app name is included when there is no sender or when it is enabled and differs from
        // the sender. The sender is then appended with a space unless it equals what is already
        // there: "Mail" and "Bob" give "Mail Bob".
        if (data.notificationTitle.isEmpty() || (appConfig.appnameEnabled() && !forceNoAppname(data))) {
            fullTitle += data.appName;
        }
        if (!data.notificationTitle.isEmpty() && !fullTitle.equals(data.notificationTitle)) {
            fullTitle += (!fullTitle.isEmpty() ? " " : "") + data.notificationTitle;
        }

        return fullTitle;
    }

    private static String shortAppSender(NotificationData data) {
        String appName = data.appName;
        String sender = data.notificationTitle;

        // Falls back to the plain short app name when there is no distinct sender to combine with
        // it.
        if (appName.equals(sender)) {
            return shortApp(data);
        }

        if (sender.isEmpty()) {
            return shortApp(data);
        }

        return appName.substring(0, Math.min(appName.length(), shortTitleLength / 2)).toUpperCase() +
                ":" +
                sender.substring(0, Math.min(sender.length(), shortTitleLength / 2));
    }

    private static String shortApp(NotificationData data) {
        return data.appName.substring(0, Math.min(data.appName.length(), shortTitleLength));
    }

    private static String shortSender(NotificationData data) {
        String sender = data.notificationTitle;
        if (sender.isEmpty()) sender = data.appName;
        return sender.substring(0, Math.min(sender.length(), shortTitleLength));
    }

    private static boolean forceNoAppname(NotificationData data) {
        // Comparison ignores case and surrounding spaces, so "Viber " and "viber" match; two empty
        // names also match.
        return data.appName.toLowerCase().trim().equals(data.notificationTitle.toLowerCase().trim());
    }
}
