/*
 * Holds the app's user settings, purchase state and a list of hidden notifications in static
 * fields, persisted to a private SharedPreferences file named after the package. getInstance
 * stores the given Context and, on its first call only, loads every field from preferences,
 * keeping the field initializers as defaults for keys that are absent. It must run before any
 * other method, because saving, loading, the keyguard check and the service check all use that
 * stored Context. Most setters update one field and then call saveData with that field's key,
 * which writes just that entry. Flags are stored as ints where 1 means on and any other value
 * means off.
 */
package hu.fendanex.notificationdecoder;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import hu.fendanex.notificationdecoder.notifications.NotificationData;
import hu.fendanex.notificationdecoder.utils.general;

public class DataHolder {
    /**
     * Raw watch type code, handed to WatchType in getTitleType; stays 0 until loaded or set.
     */
    private static int watchType;
    private static int serviceEnabled;
    private static int displayOnlyNewest = 1;
    private static int inboxReverse = 1;
    private static int showAppNamesOption = 1;
    /**
     * Tutorial progress level; 4 or more counts as done, and levels 0 or 1 are kept in memory
     * only.
     */
    private static int tutorialDone;
    private static int chatAppsDefaultSelected = 1;
    private static int importantAppsDefaultSelected;
    private static int titleType;
    /**
     * Defaults to the first entry of Constants.bodyLimitValues when nothing is stored.
     */
    private static int bodyLimit = Constants.bodyLimitValues.get(0);
    private static int removeAccents = 0;
    private static int showOngoing = 0;
    private static int convertToUppercase;
    private static int onlyWhenDisplayOff = 0;
    private static int doNotResend = 1;
    /**
     * Time in milliseconds of the last non-empty purchase, or 0 when there is none; any positive
     * value makes isPurchased true.
     */
    private static long purchased = 0;
    private static String purchaseType = "";
    /**
     * Concatenation of entries of the form key|hash; with the newest entry first, capped at 50000
     * characters.
     */
    private static String hiddenNotifications = "";

    /**
     * The only instance getInstance hands out; it has no fields of its own, since everything it
     * reads is static.
     */
    private static final DataHolder holder = new DataHolder();

    /**
     * Context from the latest getInstance call; each call replaces it.
     */
    private static Context ctx;

    public boolean serviceEnabled() {
        return serviceEnabled == 1;
    }

    public void serviceEnable(boolean is) {
        serviceEnabled = is ? 1 : 0;
        saveData("serviceEnabled");
    }

    public boolean isDisplayOnlyNewest() {
        return displayOnlyNewest == 1;
    }

    public void setDisplayOnlyNewest(boolean is) {
        displayOnlyNewest = is ? 1 : 0;
        saveData("displayOnlyNewest");
    }

    public int getTutorialDone() {
        return tutorialDone;
    }

    public boolean isTutorialDone() {
        // Level 4 is what setTutorialDone(true) writes, so that level or any higher one counts as
        // complete.
        return getTutorialDone() >= 4;
    }

    /**
     * Set Tutorial Done
     *
     * @param level tutorial progress; only levels above 1 are persisted
     */
    public void setTutorialDone(int level) {
        tutorialDone = level;
        if (level > 1)
            saveData("tutorialDone");
    }

    /**
     * True maps to level 4 and false to level 0, which the int overload keeps in memory without
     * saving.
     */
    public void setTutorialDone(boolean is) {
        setTutorialDone(is ? 4 : 0);
    }

    public boolean isInboxReverse() {
        return inboxReverse == 1;
    }

    public void setInboxReverse(boolean is) {
        inboxReverse = is ? 1 : 0;
        saveData("inboxReverse");
    }

    public boolean showAppNamesOptionEnabled() {
        // The stored option takes effect only after a purchase; showAppNamesOptionEnabledReal
        // returns the raw stored value regardless of purchase state.
        return isPurchased() && (showAppNamesOption == 1);
    }

    public int showAppNamesOptionEnabledReal() {
        return showAppNamesOption;
    }

    public void setShowAppNamesOption(boolean is) {
        showAppNamesOption = is ? 1 : 0;
        saveData("showAppNamesOption");
    }

    public void clearPurchase() {
        setPurchase("");
    }

    public void setPurchase(String sku) {
        // An empty SKU clears the purchase by zeroing the timestamp; any other SKU records the
        // current time, so isPurchased becomes true.
        purchased = sku.isEmpty() ? 0 : System.currentTimeMillis();
        purchaseType = sku;
        // Each saveData call opens and applies its own editor, so the two keys are written by two
        // separate apply calls.
        saveData("purchased");
        saveData("purchaseType");
    }

    public String getPurchaseSKU() {
        return purchaseType;
    }

    public boolean wasFreeSupporter() {
        return isPurchased() && (this.getPurchaseSKU().startsWith("nogoogle") ||
                this.getPurchaseSKU().equals("easteregg"));
    }

    public boolean isPurchased() {
        return purchased > 0;
    }

    public boolean isChatAppsDefaultSelected() {
        return chatAppsDefaultSelected == 1;
    }

    public void setChatAppsDefaultSelected(boolean is) {
        chatAppsDefaultSelected = is ? 1 : 0;
        saveData("chatAppsDefaultSelected");
    }

    public void clearChatAppsDefaultSelected() {
        // Resets to true, the same value the field initializer gives.
        setChatAppsDefaultSelected(true);
    }

    public boolean isImportantAppsDefaultSelected() {
        return importantAppsDefaultSelected == 1;
    }

    public void setImportantAppsDefaultSelected(boolean is) {
        importantAppsDefaultSelected = is ? 1 : 0;
        saveData("importantAppsDefaultSelected");
    }

    public void clearImportantAppsDefaultSelected() {
        // Resets to false, the value used when nothing is stored.
        setImportantAppsDefaultSelected(false);
    }

    public void setTitleType(int tt) {
        titleType = tt;
        saveData("titleType");
    }

    public int getTitleType() {
        // The stored title type is reported only when the current watch type allows title cutting;
        // otherwise 0 is returned while the stored value is kept.
        return new WatchType(watchType()).isTitleCuttable() ? titleType : 0;
    }

    public void setBodyLimit(int tt) {
        bodyLimit = tt;
        saveData("bodyLimit");
    }

    public int getBodyLimit() {
        return bodyLimit;
    }

    public boolean convertToUppercase() {
        return convertToUppercase == 1;
    }

    public void setConvertToUppercase(boolean is) {
        convertToUppercase = is ? 1 : 0;
        saveData("convertToUppercase");
    }

    public boolean removeAccents() {
        return removeAccents == 1;
    }

    public void setRemoveAccents(boolean is) {
        removeAccents = is ? 1 : 0;
        saveData("removeAccents");
    }

    public boolean showOngoing() {
        return showOngoing == 1;
    }

    public void setShowOngoing(boolean is) {
        showOngoing = is ? 1 : 0;
        saveData("showOngoing");
    }

    public boolean onlyWhenDisplayOff() {
        return onlyWhenDisplayOff == 1;
    }

    public void setOnlyWhenDisplayOff(boolean is) {
        onlyWhenDisplayOff = is ? 1 : 0;
        saveData("onlyWhenDisplayOff");
    }

    public boolean isDisplayOff() {
        KeyguardManager myKM = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // Reports true while the keyguard restricts input, which is the test this method uses for
        // the display being off.
        if (myKM.inKeyguardRestrictedInputMode())
            return true;
        return false;
    }

    public boolean doNotResend() {
        return doNotResend == 1;
    }

    public void setDoNotResend(boolean is) {
        doNotResend = is ? 1 : 0;
        saveData("doNotResend");
    }

    public boolean isServiceEnabledAndCanWork() {
        // The user switch is checked first, so general.isServiceCanWork is consulted only when the
        // service is turned on.
        if (!serviceEnabled()) return false;

        return general.isServiceCanWork(ctx);
    }

    boolean isNotificationHidden(NotificationData nd) {
        // An entry is the key, a pipe, the general.md5 result over title|body, and a semicolon;
        // the same key with a changed title or body therefore no longer counts as hidden.
        return hiddenNotifications.contains(nd.key + "|" + general.md5(nd.notificationTitle + "|" + nd.notificationBody) + ";");
    }

    boolean setNotificationHidden(NotificationData nd) {
        // An entry that is already hidden returns early, so the same entry is never stored twice.
        if (isNotificationHidden(nd)) return true;

        // Newest entry first; the stored list is capped at 50000 characters
        hiddenNotifications = (nd.key + "|" + general.md5(nd.notificationTitle + "|" + nd.notificationBody) + ";" + hiddenNotifications);
        // Truncation cuts from the end, dropping the oldest entries first; the last entry kept can
        // be cut partway through.
        hiddenNotifications = hiddenNotifications.substring(0, Math.min(hiddenNotifications.length(), 50000));

        saveData("hiddenNotifications");

        return true;
    }

    public int watchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        DataHolder.watchType = watchType;
        saveData("watchType");
    }

    public static void saveData() {
        saveData("");
    }

    public static void saveData(String key) {
        // A fresh editor is opened on each call; the puts are staged and written together by apply
        // at the end.
        SharedPreferences.Editor sp = ctx.getSharedPreferences("hu.fendanex.notificationdecoder", Context.MODE_PRIVATE).edit();
        // An empty key writes every field, as saveData() does; any other key writes only the
        // matching entry, and a key that matches none writes nothing.
        boolean canSaveAll = key.isEmpty();

        if (canSaveAll || key.equals("watchType")) sp.putInt("watchType", watchType);
        if (canSaveAll || key.equals("serviceEnabled")) sp.putInt("serviceEnabled", serviceEnabled);
        if (canSaveAll || key.equals("displayOnlyNewest")) sp.putInt("displayOnlyNewest", displayOnlyNewest);
        if (canSaveAll || key.equals("inboxReverse")) sp.putInt("inboxReverse", inboxReverse);
        if (canSaveAll || key.equals("showAppNamesOption")) sp.putInt("showAppNamesOption", showAppNamesOption);
        if (canSaveAll || key.equals("tutorialDone")) sp.putInt("tutorialDone", tutorialDone);
        if (canSaveAll || key.equals("chatAppsDefaultSelected")) sp.putInt("chatAppsDefaultSelected", chatAppsDefaultSelected);
        if (canSaveAll || key.equals("importantAppsDefaultSelected")) sp.putInt("importantAppsDefaultSelected", importantAppsDefaultSelected);
        if (canSaveAll || key.equals("titleType")) sp.putInt("titleType", titleType);
        if (canSaveAll || key.equals("bodyLimit")) sp.putInt("bodyLimit", bodyLimit);
        if (canSaveAll || key.equals("removeAccents")) sp.putInt("removeAccents", removeAccents);
        if (canSaveAll || key.equals("showOngoing")) sp.putInt("showOngoing", showOngoing);
        if (canSaveAll || key.equals("convertToUppercase")) sp.putInt("convertToUppercase", convertToUppercase);
        if (canSaveAll || key.equals("onlyWhenDisplayOff")) sp.putInt("onlyWhenDisplayOff", onlyWhenDisplayOff);
        if (canSaveAll || key.equals("doNotResend")) sp.putInt("doNotResend", doNotResend);
        if (canSaveAll || key.equals("purchased")) sp.putLong("purchased", purchased);
        if (canSaveAll || key.equals("purchaseType")) sp.putString("purchaseType", purchaseType);
        if (canSaveAll || key.equals("hiddenNotifications")) sp.putString("hiddenNotifications", hiddenNotifications);

        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // reporting no errors.
        sp.apply();
    }

    /**
     * Set once loadData finishes, so later getInstance calls never reload; the static fields stay
     * the source of truth from then on.
     */
    private static boolean loaded = false;
    private static void loadData() {
        SharedPreferences sp = ctx.getSharedPreferences("hu.fendanex.notificationdecoder", Context.MODE_PRIVATE);

        // Each read falls back to the current field value, so an absent key leaves the initializer
        // default in place.
        watchType                   = sp.getInt("watchType"                 , watchType);
        serviceEnabled              = sp.getInt("serviceEnabled"            , serviceEnabled);
        displayOnlyNewest           = sp.getInt("displayOnlyNewest"         , displayOnlyNewest);
        inboxReverse                = sp.getInt("inboxReverse"              , inboxReverse);
        showAppNamesOption          = sp.getInt("showAppNamesOption"        , showAppNamesOption);
        tutorialDone                = sp.getInt("tutorialDone"              , tutorialDone);
        chatAppsDefaultSelected     = sp.getInt("chatAppsDefaultSelected"   , chatAppsDefaultSelected);
        importantAppsDefaultSelected= sp.getInt("importantAppsDefaultSelected", importantAppsDefaultSelected);
        titleType                   = sp.getInt("titleType"                 , titleType);
        bodyLimit                   = sp.getInt("bodyLimit"                 , bodyLimit);
        removeAccents               = sp.getInt("removeAccents"             , removeAccents);
        showOngoing                 = sp.getInt("showOngoing"               , showOngoing);
        convertToUppercase          = sp.getInt("convertToUppercase"        , convertToUppercase);
        onlyWhenDisplayOff          = sp.getInt("onlyWhenDisplayOff"        , onlyWhenDisplayOff);
        doNotResend                 = sp.getInt("doNotResend"               , doNotResend);
        purchased                   = sp.getLong("purchased"                , purchased);
        purchaseType                = sp.getString("purchaseType"           , purchaseType);
        hiddenNotifications         = sp.getString("hiddenNotifications"    , hiddenNotifications);

        loaded = true;
    }

    public static DataHolder getInstance(Context context) {
        // The context is replaced before loading because loadData reads preferences through it.
        ctx = context;
        if(!loaded) loadData();
        return holder;
    }
}
