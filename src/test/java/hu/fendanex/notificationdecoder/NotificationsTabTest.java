/*
 * Opens the notifications tab on a fresh install with four installed packages and checks the app
 * list the adapter builds. The list loads on a background thread, which openTab joins before
 * letting the main looper run. With the service off only the global row shows; with it on, apps
 * that are on come first, then the rest by name. The category switches and default button on the
 * global row change settings that re-sort that list, and each app row's switches write to that
 * app's AppConfig. Rows are built straight from the adapter so each check sees the current state.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class NotificationsTabTest extends AppTestBase {
    @Before
    public void installedApps() {
        // Three launchable apps plus a system package with no activity, which is never among the
        // listed names.
        settings().setTutorialDone(true);
        installApp("com.whatsapp", "WhatsApp", 0, true);
        installApp("com.google.android.calendar", "Calendar", 0, true);
        installApp("com.example.game", "Game", 0, true);
        installApp("com.android.backgroundthing", "Background thing", ApplicationInfo.FLAG_SYSTEM, false);
    }

    private MainActivity openTab() throws InterruptedException {
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
        // The app list is loaded on its own thread; joining it and then running the clock lets the
        // posted list update reach the adapter.
        activity.threadLoadApps.join();
        wait(300);
        return activity;
    }

    /** Lets the list be made again, as a tap on its switches asks. */
    private static void redrawn() {
        // Advances the main looper's clock 1300 ms so the delayed rebuild after a switch tap runs.
        wait(1300);
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_applicationlist);
        // A fresh row from the adapter each time, with no view to recycle, so it reflects the
        // settings stored at this moment.
        return activity.adapter.getView(position, null, list);
    }

    private static SwitchCompat switchOf(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void serviceOffListsOnlyTheGlobalRowWithItsSwitch() throws Exception {
        MainActivity activity = openTab();
        assertEquals(R.id.tab2, shownPage(activity).getId());
        assertEquals(Arrays.asList(activity.getString(R.string.notifications_tab_global_name)), activity.adapter.app_name);
        assertEquals(View.VISIBLE, switchOf(row(activity, 0), R.id.switch2).getVisibility());
        // With the service off the global row shows its switch2 but hides tableRow3.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tableRow3).getVisibility());
    }

    @Test
    public void serviceOnListsAppsThatAreOnFirstAndTheDefaultsTurnCategoriesOn() throws Exception {
        grantNotificationAccess();
        settings().serviceEnable(true);
        MainActivity activity = openTab();
        // Only the chat app is on, through the chat default, so it comes first; the others follow
        // by name.
        assertEquals(Arrays.asList("All notifications", "WhatsApp", "Calendar", "Game"), activity.adapter.app_name);
        assertTrue(switchOf(row(activity, 1), R.id.switch1P).isChecked());
        // Position 2 is Calendar, off until the important default is turned on.
        assertFalse(switchOf(row(activity, 2), R.id.switch1P).isChecked());

        switchOf(row(activity, 0), R.id.switch3).performClick();
        redrawn();
        assertFalse(settings().isChatAppsDefaultSelected());
        // Turning the chat default off drops the chat app among the off apps, so all three are
        // sorted by name.
        assertEquals(Arrays.asList("All notifications", "Calendar", "Game", "WhatsApp"), activity.adapter.app_name);

        switchOf(row(activity, 0), R.id.switch4).performClick();
        redrawn();
        assertTrue(settings().isImportantAppsDefaultSelected());
        // The important default turns both Calendar and the chat app on, sorted by name ahead of
        // Game, which stays off.
        assertEquals(Arrays.asList("All notifications", "Calendar", "WhatsApp", "Game"), activity.adapter.app_name);
        assertTrue(switchOf(row(activity, 1), R.id.switch1P).isChecked());
    }

    @Test
    public void anAppsSwitchStoresAnExplicitChoiceAndTheAppNameSwitchNeedsThePaidOption() throws Exception {
        grantNotificationAccess();
        settings().serviceEnable(true);
        MainActivity activity = openTab();
        View game = row(activity, 3);
        // Game is last and off; switch1A stays hidden until the app is on.
        assertEquals(View.GONE, switchOf(game, R.id.switch1A).getVisibility());
        switchOf(game, R.id.switch1P).performClick();
        AppConfig config = new AppConfig(ctx, "com.example.game");
        // A tap stores an explicit 1 instead of following the default; the next tap, on switch1A,
        // stores 0.
        assertEquals(1, config.emojiEnabledReal());
        game = row(activity, 3);
        assertEquals(View.VISIBLE, switchOf(game, R.id.switch1A).getVisibility());
        switchOf(game, R.id.switch1A).performClick();
        assertEquals(0, new AppConfig(ctx, "com.example.game").emojiEnabledReal());

        View whatsapp = row(activity, 1);
        // Without a purchase, switch2 is disabled and tableRow2 hidden.
        assertFalse(switchOf(whatsapp, R.id.switch2).isEnabled());
        assertEquals(View.GONE, whatsapp.findViewById(R.id.tableRow2).getVisibility());
        settings().setPurchase("supporter_1");
        whatsapp = row(activity, 1);
        assertTrue(switchOf(whatsapp, R.id.switch2).isEnabled());
        switchOf(whatsapp, R.id.switch2).performClick();
        assertTrue(new AppConfig(ctx, "com.whatsapp").appnameEnabled());
        settings().setShowAppNamesOption(false);
        // Even when paid, turning showAppNamesOption off disables switch2 again.
        assertFalse(switchOf(row(activity, 1), R.id.switch2).isEnabled());
    }

    @Test
    public void defaultSettingsAsksThenClearsEveryAppsSetting() throws Exception {
        grantNotificationAccess();
        settings().serviceEnable(true);
        // Non-default state to clear: the important default on, Game forced on and the chat app
        // forced off.
        settings().setImportantAppsDefaultSelected(true);
        new AppConfig(ctx, "com.example.game").setEmojiEnabled(true);
        new AppConfig(ctx, "com.whatsapp").setEmojiEnabled(false);
        MainActivity activity = openTab();

        row(activity, 0).findViewById(R.id.button2).performClick();
        idle();
        assertEquals(activity.getString(R.string.default_settings_text), message(latestDialog()));
        // Answering yes runs the reset, and the 200 ms wait lets its posted work finish before the
        // checks.
        answer(DialogInterface.BUTTON_POSITIVE);
        wait(200);

        // Game is back on its default, the chat app is on again through its category default, and
        // the important default is cleared.
        assertTrue(new AppConfig(ctx, "com.example.game").emojiEnabledUsingDefault());
        assertTrue(new AppConfig(ctx, "com.whatsapp").emojiEnabled());
        assertFalse(settings().isImportantAppsDefaultSelected());
        redrawn();
        // After the rebuild the order matches the first one the tab showed, with only the chat app
        // on.
        assertEquals(Arrays.asList("All notifications", "WhatsApp", "Calendar", "Game"), activity.adapter.app_name);
    }
}
