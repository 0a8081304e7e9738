/*
 * Drives the home tab through Robolectric on top of AppTestBase's fresh install, with the tutorial
 * marked done so MainActivity opens straight on tab1. The tests read and change settings through
 * DataHolder, then check what the views show: the device spinner and its companion text, the
 * switches and whether they survive a restart, the refusal of the service switch without
 * notification access, the locking of paid controls and the return to tutorial page 1. Settings
 * stored before start() are what the activity draws from.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;

public class HomeTabTest extends AppTestBase {
    /**
     * Every switch the restart test flips once; each id must belong to a Switch, or the cast
     * fails.
     */
    private static final int[] SWITCHES = {R.id.switchEnableService, R.id.switchRemoveAccents,
            R.id.convertToUppercase, R.id.onlyWhenDisplayOff, R.id.doNotResend, R.id.switchShowOngoing,
            R.id.switchGroupView, R.id.switchReverseOrder, R.id.switchShowAppNamesOption};
    /**
     * Controls expected disabled without a purchase; switchRemoveAccents and switchShowOngoing are
     * in SWITCHES but not here, so they stay usable unpaid.
     */
    private static final int[] PAID = {R.id.spinnerMinimizeTitle, R.id.spinnerBodyLimit,
            R.id.convertToUppercase, R.id.onlyWhenDisplayOff, R.id.doNotResend, R.id.switchGroupView,
            R.id.switchReverseOrder, R.id.switchShowAppNamesOption};

    /**
     * JUnit runs the base class's freshInstall first, so this flag is set on the already reset
     * settings.
     */
    @Before
    public void tutorialDone() {
        settings().setTutorialDone(true);
    }

    @Test
    public void homeTabShowsTheChosenDeviceAndChangesIt() {
        settings().setWatchType(7);
        MainActivity activity = start();
        assertEquals(R.id.tab1, shownPage(activity).getId());
        assertEquals(activity.getString(R.string.homeCompanionGarmin), text(activity, R.id.homeCompanionText));

        Spinner devices = activity.findViewById(R.id.spinnerWatchType);
        // Constants.watchTypes has 13 entries, but type 0 is left out of the list, which leaves
        // 12.
        assertEquals(12, devices.getCount());
        assertEquals(7, ((WatchType) devices.getSelectedItem()).type);
        // Searches by type because positions don't follow type numbers: after dropping type 0,
        // type 5 sits at position 8.
        int xiaomi = 0;
        while (((WatchType) devices.getItemAtPosition(xiaomi)).type != 5) xiaomi++;
        devices.setSelection(xiaomi);
        // The spinner reports a selection through a posted callback, so the looper must run before
        // the setting is stored.
        idle();
        assertEquals(5, settings().watchType());
        assertEquals(activity.getString(R.string.homeCompanionXiaomi), text(activity, R.id.homeCompanionText));
    }

    @Test
    public void switchesAreStoredAndSurviveARestart() throws Exception {
        // Access lets the service switch turn on, and the purchase unlocks the paid switches, so
        // every click really flips its switch.
        grantNotificationAccess();
        settings().setPurchase("supporter_5");
        MainActivity activity = start();
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            before[i] = ((Switch) activity.findViewById(SWITCHES[i])).isChecked();
            click(activity, SWITCHES[i]);
        }
        // restartProcess resets DataHolder's statics, so the second activity has to read every
        // value back from storage.
        activity.finish();
        restartProcess();

        MainActivity restarted = start();
        for (int i = 0; i < SWITCHES.length; i++) {
            // The resource entry name is the assertion message, so a failure names the switch that
            // didn't keep its state.
            assertEquals(restarted.getResources().getResourceEntryName(SWITCHES[i]),
                    !before[i], ((Switch) restarted.findViewById(SWITCHES[i])).isChecked());
        }
    }

    @Test
    public void serviceSwitchRefusesWithoutNotificationAccess() {
        MainActivity activity = start();
        click(activity, R.id.switchEnableService);
        assertEquals("Please go back to the Settings screen, and set the permission correctly", message(latestDialog()));
        assertFalse(((Switch) activity.findViewById(R.id.switchEnableService)).isChecked());
        // The refusal leaves nothing behind: the switch stays off and nothing is stored.
        assertFalse(settings().serviceEnabled());
    }

    @Test
    public void paidSettingsAreLockedWhileUnpaid() {
        MainActivity activity = start();
        for (int id : PAID) {
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.switchRemoveAccents).isEnabled());
        assertTrue(activity.findViewById(R.id.switchShowOngoing).isEnabled());
    }

    @Test
    public void restartTutorialAndTheLogoBringBackPage1() {
        // Each pass sets the flag again, since the previous click cleared it and start() would
        // otherwise open on the tutorial.
        for (int id : new int[]{R.id.buttonRestartTutorial, R.id.imageLogo}) {
            settings().setTutorialDone(true);
            MainActivity activity = start();
            click(activity, id);
            assertEquals(R.id.tutorial1, shownPage(activity).getId());
            assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        }
    }
}
