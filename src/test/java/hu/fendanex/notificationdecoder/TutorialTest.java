/*
 * Walks MainActivity's first-run tutorial. The tests check which page shows for a stored step, the
 * buttons and dialogs that move between pages, and when the action bar and bottom navigation are
 * shown. An integer passed to setTutorialDone resumes at a later page: 1 opens tutorial2 and 3
 * opens tutorial4. grantNotificationAccess must run before start() for page 2 to offer its next
 * button.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TutorialTest extends AppTestBase {
    @Test
    public void firstStartShowsPage1() {
        MainActivity activity = start();
        assertEquals(R.id.tutorial1, shownPage(activity).getId());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
    }

    @Test
    public void tutorialLeadsFromPage1ToTheNotificationsTab() {
        // Granting access before start makes page 2 show its done image and next button.
        grantNotificationAccess();
        MainActivity activity = start();

        click(activity, R.id.tutorial1ButtonNext);
        assertEquals(R.id.tutorial2, shownPage(activity).getId());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial2ImageNotificationDone).getVisibility());

        click(activity, R.id.tutorial2ButtonNext);
        assertEquals(R.id.tutorial2a, shownPage(activity).getId());
        click(activity, R.id.tutorial2aButtonNext);
        assertEquals(R.id.tutorial3, shownPage(activity).getId());

        // A device must be chosen on page 3 before next leads on; choosing imageXiaomi brings the
        // app_missing_text dialog, and its positive answer opens page 4 with that device's header,
        // text and picture.
        click(activity, R.id.imageXiaomi);
        click(activity, R.id.tutorial3ButtonNext);
        assertEquals(activity.getString(R.string.app_missing_text), message(latestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.tutorial4, shownPage(activity).getId());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(activity.getString(R.string.tutorial4XiaomiHeader), text(activity, R.id.tutorial4Header));
        assertEquals(activity.getString(R.string.tutorial4XiaomiText), text(activity, R.id.tutorial4Text));
        assertEquals(R.drawable.companion_xiaomi,
                shadowOf(((ImageView) activity.findViewById(R.id.tutorial4Image)).getDrawable()).getCreatedFromResId());

        // Page 4's next button shows the testing dialog; answering yes finishes the tutorial,
        // enables the service and lands on tab2 with the navigation and action bar visible.
        click(activity, R.id.tutorial4ButtonNext);
        assertEquals(activity.getString(R.string.testing_text), message(latestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings().isTutorialDone());
        assertTrue(settings().serviceEnabled());
        assertEquals(R.id.tab2, shownPage(activity).getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void page2WithoutAccessOffersOnlyTheSettings() {
        settings().setTutorialDone(1);
        MainActivity activity = start();
        assertEquals(R.id.tutorial2, shownPage(activity).getId());
        // Without notification access, next is INVISIBLE (it keeps its place in the layout) and
        // the done image is GONE, so the settings button is the only way on.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial2ButtonNext).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial2ImageNotificationDone).getVisibility());

        // The settings button starts the notification-listener settings for a result and explains
        // why in a toast.
        click(activity, R.id.tutorial2ButtonSettings);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(activity.getString(R.string.notification_access_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void page2aSettingsOpensTheBatteryDialog() {
        grantNotificationAccess();
        settings().setTutorialDone(1);
        MainActivity activity = start();
        click(activity, R.id.tutorial2ButtonNext);
        // On page 2a, the settings button opens a dialog whose message contains the
        // battery_optimization_toast text, instead of starting another activity.
        click(activity, R.id.tutorial2aButtonSettings);
        assertTrue(latestDialog().isShowing());
        assertTrue(message(latestDialog()).contains(activity.getString(R.string.battery_optimization_toast)));
    }

    @Test
    public void tappingTheChosenDeviceAgainClearsIt() {
        settings().setTutorialDone(2);
        MainActivity activity = start();
        View garmin = activity.findViewById(R.id.imageVivosmart);

        click(activity, R.id.imageVivosmart);
        // The first tap stores watch type 8, paints the accent colour and shows next; the second
        // tap resets the type to 0, the colour to 0 and hides next, so 0 stands for no device
        // chosen.
        assertEquals(8, settings().watchType());
        assertEquals(activity.getColor(R.color.colorAccent), ((ColorDrawable) garmin.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial3ButtonNext).getVisibility());

        click(activity, R.id.imageVivosmart);
        assertEquals(0, settings().watchType());
        assertEquals(0, ((ColorDrawable) garmin.getBackground()).getColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial3ButtonNext).getVisibility());
    }

    @Test
    public void page4BackReturnsToPage3() {
        // Watch type 6 with step 3 opens page 4 showing the "other" header; back then returns to
        // page 3.
        settings().setWatchType(6);
        settings().setTutorialDone(3);
        MainActivity activity = start();
        assertEquals(R.id.tutorial4, shownPage(activity).getId());
        assertEquals(activity.getString(R.string.tutorial4OtherHeader), text(activity, R.id.tutorial4Header));
        click(activity, R.id.tutorial4ButtonBack);
        assertEquals(R.id.tutorial3, shownPage(activity).getId());
    }
}
