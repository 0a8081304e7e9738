package hu.fendanex.notificationdecoder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts each test as a fresh install on a phone with the Play Store: DataHolder's static settings
 * are put back to their first values, since Robolectric keeps statics from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static Map<Field, Object> dataHolderDefaults;

    protected final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        if (dataHolderDefaults == null) {
            dataHolderDefaults = new HashMap<>();
            for (Field f : DataHolder.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    dataHolderDefaults.put(f, f.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> e : dataHolderDefaults.entrySet()) e.getKey().set(null, e.getValue());
        NotificationListener.instance = null;
        installPlayStore(ctx);
    }

    /** As on a phone: the Play Store is installed and enabled, so the app takes the billing path. */
    static void installPlayStore(Context ctx) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.enabled = true;
        shadowOf(ctx.getPackageManager()).installPackage(store);
    }

    /** The user grants notification access to the app's listener. */
    protected void grantNotificationAccess() {
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                "hu.fendanex.notificationdecoder/hu.fendanex.notificationdecoder.NotificationListener");
    }
}
