/*
 * Static helpers used across the app. They cover access to the DataHolder singleton, checks of
 * notification-listener access, permissions and installed packages, and parsing of "|"-separated
 * setting strings. They also look up app labels, shorten text, hide the keyboard and validate
 * input. Package names are classified against keyword lists from Constants, and the remaining
 * helpers resolve intents, write gated debug logs and build MD5 hex digests. isServiceCanWork
 * combines the listener check with isBatteryOptimizationDisabled, which here always returns true,
 * so the result depends on notification access alone.
 */
package hu.fendanex.notificationdecoder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import hu.fendanex.notificationdecoder.DataHolder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

import static hu.fendanex.notificationdecoder.Constants.calendarApps;
import static hu.fendanex.notificationdecoder.Constants.chatApps;
import static hu.fendanex.notificationdecoder.Constants.emailApps;
import static hu.fendanex.notificationdecoder.Constants.moneyApps;
import static hu.fendanex.notificationdecoder.Constants.notChatApps;
import static hu.fendanex.notificationdecoder.Constants.otherApps;
import static hu.fendanex.notificationdecoder.Constants.permissionsNeeded;
import static hu.fendanex.notificationdecoder.Constants.shoppingApps;
import static hu.fendanex.notificationdecoder.Constants.socialApps;

@SuppressWarnings("WeakerAccess")
public class general {
    /**
     * Every call goes through DataHolder.getInstance, which callers such as MessageCreator invoke
     * repeatedly instead of keeping a reference.
     */
    public static DataHolder dataHolder(Context c) {
        return DataHolder.getInstance(c);
    }
    public static boolean isNotificationAccessEnabled(Context c) {
        // True only when this app's own package is among the enabled notification listeners, that
        // is, when the user has granted notification access.
        return NotificationManagerCompat.getEnabledListenerPackages(c).contains("hu.fendanex.notificationdecoder");
    }
    public static boolean isAllPermissionEnabled(Context c) {
        // Returns false at the first missing permission; an empty permissionsNeeded yields true.
        for (int i = 0; i < permissionsNeeded.length; i++) {
            if (!isPermissionGranted(c, i)) return false;
        }
        return true;
    }

    public static boolean isGarminInstalled(Context c) {
        String packageName = "com.garmin.android.apps.connectmobile";
        return isAppInstalled(c, packageName);
    }
    public static boolean isHuaweiHealthInstalled(Context c) {
        String packageName = "com.huawei.health";
        return isAppInstalled(c, packageName);
    }
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed;
            // that exception is caught and gives false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    public static boolean isBatteryOptimizationDisabled(Context c) {
        return true;
    }
    public static boolean needNotificationToReceive(Context c) {
        return dataHolder(c).isServiceEnabledAndCanWork();
    }
    public static boolean isAllFeatureCanWork(Context c) {
        return isServiceCanWork(c);
    }
    public static boolean isServiceCanWork(Context c) {
        return isNotificationAccessEnabled(c) && isBatteryOptimizationDisabled(c);
    }
    public static boolean isPermissionGranted(Context context, int i) {
        // permissionsNeeded is two-dimensional, and only column 0 of row i holds the permission
        // name checked here.
        return ContextCompat.checkSelfPermission(context, permissionsNeeded[i][0]) == PackageManager.PERMISSION_GRANTED;
    }
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label has no string resource and is stored as
        // nonLocalizedLabel.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Reads field i of a "|"-separated string as a flag: for "1|0|5", index 2 gives true and index
     * 1 gives false. Null, empty, missing or non-numeric fields give def. Pattern.quote is needed
     * because a bare "|" regex matches the empty string.
     */
    public static boolean getSplit(String str, int i, boolean def) {
        if (str == null) return def;
        if (str.equals("")) return def;
        String[] split = str.split(Pattern.quote("|"));
        for (int j = 0; j < split.length; j++) {
            if (j == i) try {
                return Integer.parseInt(split[j]) > 0;
            } catch (NumberFormatException ignored) { }
        }
        return def;
    }
    /**
     * Same field lookup returning the number: for "3|x", index 0 gives 3 and index 1 falls back to
     * def.
     */
    public static int getSplit(String str, int i, int def) {
        if (str == null) return def;
        if (str.equals("")) return def;
        String[] split = str.split(Pattern.quote("|"));
        for (int j = 0; j < split.length; j++) {
            if (j == i) try {
                return Integer.parseInt(split[j]);
            } catch (NumberFormatException ignored) { }
        }
        return def;
    }
    /**
     * Unlike the other two overloads, an empty string is not rejected: it splits to one empty
     * field, so index 0 returns "". split also drops trailing empty fields, so "a||" at index 1
     * returns def.
     */
    public static String getSplit(String str, int i, String def) {
        if (str == null) return def;
        String[] split = str.split(Pattern.quote("|"));
        for (int j = 0; j < split.length; j++) {
            if (j == i) return split[j];
        }
        return def;
    }

    public static String getAppName(Context context, String packageName) {
        ApplicationInfo ai;
        PackageManager pm = context.getPackageManager();

        // Used when the package cannot be found.
        String applicationNameStr = "Notification";
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            ai = null;
        }
        if (ai != null) {
            applicationNameStr = pm.getApplicationLabel(ai).toString();
        }

        return applicationNameStr;
    }
    public static String cutToOneLine(String s) {
        // Length is checked after trimming, so a 19-character string is cut to its first 15
        // characters plus "..." (18 in total).
        if (s.trim().length() > 18) {
            return s.trim().substring(0,15) + "...";
        } else {
            return s.trim();
        }
    }
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // With no focused view, a new unattached View is used so the call still has a view to take
        // a window token from.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Null or blank input passes. Otherwise every line must have at least 3 characters after
     * trimming, so "ab\nhello" fails. Trailing empty lines are dropped by split, so "hello\n"
     * passes while "hello\n\nabc" fails.
     */
    public static boolean checkInputTextCustom(Context c, String s) {
        if (s != null) {
            if (!s.trim().isEmpty()) {
                String[] split = s.split(Pattern.quote("\n"));
                for (int i = 0; i < split.length; i++) {
                    if (split[i].trim().length() < 3) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean isChatApp(String s) {
        return isChatApp(null, s);
    }
    public static boolean isChatApp(Context c, String s) {
        // Matching is a case-insensitive substring test on the package name. The notChatApps
        // exclusion is checked first, so a name matching both lists is not a chat app. Chat and
        // email lists follow, then the default SMS app, which is checked only when a Context is
        // given.
        for (int i = 0; i < notChatApps.length; i++) {
            if (s.toLowerCase().contains(notChatApps[i].toLowerCase())) return false;
        }
        for (int i = 0; i < chatApps.length; i++) {
            if (s.toLowerCase().contains(chatApps[i].toLowerCase())) return true;
        }
        for (int i = 0; i < emailApps.length; i++) {
            if (s.toLowerCase().contains(emailApps[i].toLowerCase())) return true;
        }
        if (c != null) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(c);
            if (defaultSmsPackageName != null && !defaultSmsPackageName.isEmpty()) {
                if (s.toLowerCase().contains(defaultSmsPackageName.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
    public static boolean isImportantApp(String s) {
        return isImportantApp(null, s);
    }
    public static boolean isImportantApp(Context c, String s) {
        // A package excluded by notChatApps can still count as important through the calendar,
        // social, shopping, money or other lists.
        if (isChatApp(c, s)) return true;
        for (int i = 0; i < calendarApps.length; i++) {
            if (s.toLowerCase().contains(calendarApps[i].toLowerCase())) return true;
        }
        for (int i = 0; i < socialApps.length; i++) {
            if (s.toLowerCase().contains(socialApps[i].toLowerCase())) return true;
        }
        for (int i = 0; i < shoppingApps.length; i++) {
            if (s.toLowerCase().contains(shoppingApps[i].toLowerCase())) return true;
        }
        for (int i = 0; i < moneyApps.length; i++) {
            if (s.toLowerCase().contains(moneyApps[i].toLowerCase())) return true;
        }
        for (int i = 0; i < otherApps.length; i++) {
            if (s.toLowerCase().contains(otherApps[i].toLowerCase())) return true;
        }
        return false;
    }

    public static boolean isCallable(Context c, Intent i) {
        // If resolveActivity finds no default match, queryIntentActivities is tried with the same
        // flag as a second check.
        if (c.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return true;
        }
        List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void log(String st, String s) {
        log(st, s, false);
    }
    /**
     * Output is written only when b is true; the two-argument overload passes false, so its calls
     * log nothing.
     */
    public static void log(String st, String s, boolean b) {
        if (b) {
            Log.d("allCallLog", st + " - " + s);
        }
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF keeps negative bytes to two hex digits, so a 16-byte digest
            // becomes 32 characters.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
