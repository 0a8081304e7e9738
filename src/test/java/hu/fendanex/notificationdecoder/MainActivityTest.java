package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsTutorialPage1() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
    }
}
