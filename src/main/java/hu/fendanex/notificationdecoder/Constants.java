/*
 * Holds the app's fixed tables: the device choices, the title styles, the body limits and their
 * labels, sample phrases, package-name fragments for app categories, the needed permissions, the
 * phone makers' battery screens and the supporter items. Everything is static and public, built
 * once when the class loads. bodyLimitValues and bodyLimitNames are parallel and are read by
 * index. ITEM_SKU ties each buy button id to its SKU, and getSkuByButton walks ITEM_SKUS to turn a
 * clicked view id back into a SKU.
 */
package hu.fendanex.notificationdecoder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed lists of the app: the devices, the title and body-limit choices, the app categories, the
 * phone makers' battery screens and the supporter items.
 */
public class Constants {
    // In the order the device list shows them; type 0 (no device) is not listed.
    public static final WatchType[] watchTypes = {
            new WatchType(0),
            new WatchType(1), new WatchType(2), new WatchType(3), new WatchType(4),
            new WatchType(9), new WatchType(10), new WatchType(11), new WatchType(12),
            new WatchType(5), new WatchType(7), new WatchType(8), new WatchType(6)
    };

    // MessageCreator's title types, by index.
    public static final String[] titleTypes = {
            "App and sender",
            "Short sender",
            "Short app name",
            "Short app and sender",
            "No title",
            "Sender only",
            "App name, sender in the text",
            "App name where enabled, else sender"
    };

    // Descending, so drawTab1 finds the stored limit by the last value that is at least it.
    public static final List<Integer> bodyLimitValues = Arrays.asList(1000, 500, 250, 150, 100, 50);
    /**
     * Must keep the same length and order as bodyLimitValues, since entry i labels value i; for
     * example index 2 pairs 250 with "250 characters".
     */
    public static final String[] bodyLimitNames = {
            "1000 characters", "500 characters", "250 characters", "150 characters", "100 characters", "50 characters"
    };

    /**
     * Sample phrases, each ending in an emoji written as a UTF-16 surrogate pair, so each emoji
     * counts as two chars in String.length().
     */
    public static final String[] words = {
            "Good morning \ud83d\ude00",
            "See you soon \ud83d\udc4b",
            "Pizza tonight? \ud83c\udf55",
            "Happy birthday \ud83c\udf82",
            "Well done \ud83d\udc4d"
    };

    // Package-name fragments, matched as lower-case substrings.
    public static final String[] chatApps = {"whatsapp", "messenger", "telegram", "viber", "signal", "skype", "discord", "messaging", "sms", "mms"};
    /**
     * Each entry contains a chatApps fragment ("mms" in "mms.service", "sms" in "smsbackup"), so a
     * plain substring test against chatApps alone would also match these packages.
     */
    public static final String[] notChatApps = {"mms.service", "smsbackup"};
    public static final String[] emailApps = {"mail", "outlook"};
    public static final String[] calendarApps = {"calendar"};
    public static final String[] socialApps = {"facebook", "instagram", "twitter", "linkedin", "snapchat", "reddit"};
    public static final String[] shoppingApps = {"amazon", "ebay", "aliexpress"};
    /**
     * Because matching is by substring, "bank" catches any package whose name contains it
     * anywhere.
     */
    public static final String[] moneyApps = {"paypal", "bank", "revolut"};
    public static final String[] otherApps = {"dialer", "telecom", "deskclock", "alarm"};

    /**
     * An array of permission groups; the single group holds only POST_NOTIFICATIONS, a runtime
     * permission on Android 13 and later.
     */
    public static final String[][] permissionsNeeded = {
            {Manifest.permission.POST_NOTIFICATIONS}
    };

    // Phone makers' battery and protected-apps screens.
    public static final Intent[] POWERMANAGER_INTENTS = {
            powerManagerIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            powerManagerIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            powerManagerIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            powerManagerIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            powerManagerIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            powerManagerIntent("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
    };

    /**
     * Sets only an explicit component and no action, so the intent resolves only on a phone where
     * that exact package and activity exist.
     */
    private static Intent powerManagerIntent(String pkg, String activity) {
        return new Intent().setComponent(new ComponentName(pkg, activity));
    }

    /**
     * One supporter item: its SKU, the id of its buy button and that button's label.
     */
    public static class ITEM_SKU {
        public final String sku;
        public final int buttonResource;
        /**
         * Kept private and reached only through toString, so anything that turns an item into text
         * shows its price label.
         */
        private final String label;

        ITEM_SKU(String sku, int buttonResource, String label) {
            this.sku = sku;
            this.buttonResource = buttonResource;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Linear search in array order: the first item whose button id matches wins, e.g.
         * R.id.buttonPay5 gives "supporter_5"; any other id, including an unknown view, gives
         * null.
         */
        public static String getSkuByButton(int viewId) {
            for (ITEM_SKU item : ITEM_SKUS) {
                if (item.buttonResource == viewId) return item.sku;
            }
            return null;
        }
    }

    /**
     * Button ids should stay distinct; with a repeated id, getSkuByButton would only ever return
     * the earlier item's SKU.
     */
    public static final ITEM_SKU[] ITEM_SKUS = {
            new ITEM_SKU("supporter_1", R.id.buttonPay1, "1 \u20ac"),
            new ITEM_SKU("supporter_2", R.id.buttonPay2, "2 \u20ac"),
            new ITEM_SKU("supporter_5", R.id.buttonPay5, "5 \u20ac"),
            new ITEM_SKU("supporter_10", R.id.buttonPay10, "10 \u20ac")
    };
}
