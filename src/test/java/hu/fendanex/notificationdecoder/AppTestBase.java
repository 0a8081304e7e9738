package hu.fendanex.notificationdecoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts each test as a fresh install on a phone with the Play Store: DataHolder's static settings
 * are put back to their first values, since Robolectric keeps statics from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Filled on the first restartProcess, before any test has changed DataHolder, so it holds the
     * first values.
     */
    private static Map<Field, Object> dataHolderDefaults;

    protected final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // DataHolder is reset first so every later step reads the fresh install. The stale
        // listener is dropped, since a static survives from the last test.
        restartProcess();
        NotificationListener.instance = null;
        installPlayStore();
        // An empty list means no listener has notification access.
        setNotificationListeners("");
    }

    /** A new process: DataHolder loads the stored settings again on its next use. */
    protected static void restartProcess() throws Exception {
        if (dataHolderDefaults == null) {
            dataHolderDefaults = new HashMap<>();
            for (Field f : DataHolder.class.getDeclaredFields()) {
                // Final statics are skipped, as Field.set on a static final throws
                // IllegalAccessException.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    dataHolderDefaults.put(f, f.get(null));
                }
            }
        }
        // The stored objects themselves are put back, so a default that is a mutable object keeps
        // any change made to it.
        for (Map.Entry<Field, Object> e : dataHolderDefaults.entrySet()) e.getKey().set(null, e.getValue());
    }

    /** As on a phone: the Play Store is installed and enabled, so the app takes the billing path. */
    static void installPlayStore() {
        // A system app with no label and no launchable activity.
        installApp("com.android.vending", null, ApplicationInfo.FLAG_SYSTEM, false);
    }

    /** An app installed on the phone, with its label and, where asked, a launchable activity. */
    protected static void installApp(String pkg, String label, int flags, boolean withActivity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        if (withActivity) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            // The activity's name is made up from the package; it need only exist for the launcher
            // query.
            activity.name = pkg + ".Main";
            activity.applicationInfo = info.applicationInfo;
            info.activities = new ActivityInfo[]{activity};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected static MainActivity start() {
        // setup() runs create, start and resume, so the activity is showing when returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The click's posted work runs before the test reads the result.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, as the posted refreshes and timers need. */
    protected static void wait(int millis) {
        // Advances the main looper's clock and runs every task due by then, not just those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tutorial page or tab on top of the stack, the one that the user sees. */
    static View shownPage(Activity activity) {
        // The pages are the siblings of tutorial1; the last visible child wins, being drawn on
        // top. Null if none is visible.
        ViewGroup pages = (ViewGroup) activity.findViewById(R.id.tutorial1).getParent();
        View shown = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) shown = pages.getChildAt(i);
        }
        return shown;
    }

    /** The text that a view shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog latestDialog() {
        // The cast throws if the latest dialog is a platform AlertDialog rather than an AppCompat
        // one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void answer(int which) {
        // Which is a DialogInterface.BUTTON_* constant.
        latestDialog().getButton(which).performClick();
        idle();
    }

    protected DataHolder settings() {
        return DataHolder.getInstance(ctx);
    }

    /** The user grants notification access to the app's listener. */
    protected void grantNotificationAccess() {
        // A flattened ComponentName, "package/class".
        setNotificationListeners("hu.fendanex.notificationdecoder/hu.fendanex.notificationdecoder.NotificationListener");
    }

    private void setNotificationListeners(String listeners) {
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners", listeners);
    }
}
