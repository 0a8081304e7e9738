/*
 * Keeps one package's notification settings, an emoji value and an app-name value, in the app's
 * private SharedPreferences under "appconfigV1-" plus the package name. It also keeps a
 * '|'-separated list of configured packages under the bare "appconfigV1-" key. The constructor
 * loads the stored values at once, and each setter writes straight back through save. An empty
 * package name makes the object stand for the global settings, which are read from and written to
 * DataHolder instead of the per-package keys. The emoji value 9 means "follow the defaults", and
 * the result then comes from the chat-app and important-app choices in DataHolder.
 */
package hu.fendanex.notificationdecoder;

import android.content.Context;
import android.content.SharedPreferences;

import hu.fendanex.notificationdecoder.utils.general;

import java.util.regex.Pattern;

public class AppConfig {
    public String pkg = BuildConfig.APPLICATION_ID;
    public boolean isChatApp;
    public boolean isImportantApp;
    private Context ctx = null;
    private DataHolder dataHolder;
    private int emojiEnabled;
    private int appnameEnabled;

    public AppConfig(Context ctx, String pkg) {
        // A null package leaves the application id in place, so the object is then not global;
        // only an empty string makes it global.
        if (pkg != null) this.pkg = pkg;

        this.ctx = ctx;
        this.dataHolder = DataHolder.getInstance(ctx);

        // The chat and important flags are looked up with the argument as passed, not with the
        // field chosen above.
        this.isChatApp = general.isChatApp(ctx, pkg);
        this.isImportantApp = general.isImportantApp(ctx, pkg);

        load();
    }

    public void load() {
        // The stored form is "emoji|appname", for example "1|0"; a missing key gives an empty
        // string.
        String s = ctx.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE).getString("appconfigV1-" + pkg, "");
        // Fields are taken by position with 9 and 0 passed as fallbacks, so a package with nothing
        // stored follows the emoji defaults and has app names off.
        this.emojiEnabled = general.getSplit(s, 0, 9);
        this.appnameEnabled = general.getSplit(s, 1, 0);

        if (!isGlobal()) {
            general.log("AppConfig", "Load, pkg: appconfigV1-" + pkg + ": " + s);
        } else {
            general.log("AppConfig", "Load Global");
        }

    }

    public void save() {
        if (!isGlobal()) {
            SharedPreferences prefs = ctx.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Written in the same position order that load reads back.
            String save = this.emojiEnabled + "|" + this.appnameEnabled;

            // Removing this package from the list and then appending it keeps each package in the
            // list at most once and moves it to the end.
            editor.putString("appconfigV1-" + this.pkg, save);
            // "appconfigV1-" holds a '|'-separated list of all packages with a saved config
            editor.putString("appconfigV1-", savedAppsWithoutThis(prefs) + this.pkg + "|");
            editor.apply();

            general.log("AppConfig", "Save, pkg: " + this.pkg + ": " + save);
        } else {
            DataHolder.saveData();
            general.log("AppConfig", "Save Global");
        }
    }

    public void clearData() {
        clearData(false);
    }

    public void clearData(boolean hardClear) {
        general.log("AppConfig", "clearData pkg: " + pkg + ", fullClear: " + hardClear);

        if (!isGlobal()) {
            // The app-name value is kept aside because the load below resets both fields from the
            // now-removed entry.
            int respAppnameEnabledReal = appnameEnabled;
            SharedPreferences prefs = ctx.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("appconfigV1-" + pkg);
            editor.putString("appconfigV1-", savedAppsWithoutThis(prefs));
            editor.apply();

            load();

            // A soft clear puts back only the app-name value and saves it, so the package stays
            // listed with emoji back on default; a hard clear leaves nothing stored.
            if (!hardClear) {
                appnameEnabled = respAppnameEnabledReal;
                save();
            }

            general.log("AppConfig", "Clear, pkg: " + pkg);
        } else {
            general.dataHolder(ctx).clearChatAppsDefaultSelected();
            general.dataHolder(ctx).clearImportantAppsDefaultSelected();
            general.log("AppConfig", "Clear Global");
        }
    }

    /**
     * The saved-apps list without this package; "|" is put in front so only a whole entry matches,
     * not a longer package that ends in this one.
     */
    private String savedAppsWithoutThis(SharedPreferences prefs) {
        // With stored "a|b.c|" and package "a", "|a|b.c|" becomes "|b.c|" and then "b.c|"; with
        // package "c" nothing matches and "a|b.c|" comes back unchanged.
        return ("|" + prefs.getString("appconfigV1-", "")).replace("|" + pkg + "|", "|").substring(1);
    }

    public boolean isGlobal() {
        return pkg.isEmpty();
    }

    public static String[] getSavedApps(Context ctx) {
        // Split drops trailing empty strings, so "a|b|" gives two entries, but an empty stored
        // list gives one empty string.
        return ctx.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE).getString("appconfigV1-", "").split(Pattern.quote("|"));
    }

    public void setAppnameEnabled(boolean value) {
        setAppnameEnabled((value ? 1 : 0));
    }

    private void setAppnameEnabled(int value) {
        this.appnameEnabled = value;
        save();
    }

    public boolean appnameEnabled() {
        // True only when the global show-app-names option is on and this package's stored value is
        // 1.
        return (general.dataHolder(ctx).showAppNamesOptionEnabled() && appnameEnabled == 1);
    }

    public int appnameEnabledReal() {
        return appnameEnabled;
    }

    public void setEmojiDefault() {
        this.setEmojiEnabled(9);
    }

    public void setEmojiEnabled(boolean value) {
        setEmojiEnabled((value ? 1 : 0));
    }

    private void setEmojiEnabled(int value) {
        if (isGlobal()) {
            // For the global object the switch is the service on/off state in DataHolder, and the
            // emoji field is left untouched.
            dataHolder.serviceEnable(value == 1);
            DataHolder.saveData("serviceEnable");
            return;
        }

        this.emojiEnabled = value;

        save();
    }

    public boolean emojiEnabled() {
        if (isGlobal()) {
            return general.dataHolder(ctx).serviceEnabled();
        }

        // The value 9 defers to the default choices; any other value counts as on only when it is
        // 1.
        if (emojiEnabledUsingDefault()) {
            return getEmojiEnabledDefault();
        }

        return (emojiEnabledReal() == 1);
    }

    public boolean emojiEnabledUsingDefault() {
        return (emojiEnabled == 9);
    }

    public boolean getEmojiEnabledDefault() {
        // Being in either selected default category is enough to turn the app on; an app in
        // neither category is off.
        if (general.dataHolder(ctx).isChatAppsDefaultSelected()) {
            if (isChatApp) {
                return true;
            }
        }
        if (general.dataHolder(ctx).isImportantAppsDefaultSelected()) {
            if (isImportantApp) {
                return true;
            }
        }

        return false;
    }

    public int emojiEnabledReal() {
        if (isGlobal()) {
            return dataHolder.serviceEnabled() ? 1 : 0;
        }
        return emojiEnabled;
    }

    public boolean isAllDefault() {
        if (isGlobal()) {
            return false;
        }
        return emojiEnabledUsingDefault();
    }

    public void setAllDefault() {
        if (isGlobal()) {
            // The global reset switches the service off in DataHolder; a package goes back to the
            // value 9, which setEmojiEnabled saves.
            dataHolder.serviceEnable(false);
        } else {
            setEmojiDefault();
        }
    }
}
