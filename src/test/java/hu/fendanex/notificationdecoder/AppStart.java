package hu.fendanex.notificationdecoder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host here, Robolectric (run by the README's start command, not by the
 * tests): the host's part only. It marks the Play Store installed, as on a phone, creates the
 * notification listener and MainActivity as the system would, and prints the page that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Done before the service and the activity are built, so both see the Play Store from
        // their first call.
        AppTestBase.installPlayStore();
        // The listener is created before the activity, as the system binds it on a phone with
        // access already granted.
        Robolectric.buildService(NotificationListener.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println(activity.getTitle());
        print(AppTestBase.shownPage(activity));
    }

    private static void print(View view) {
        // A hidden view is skipped with all its children, so only the visible page is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels are printed as well.
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
