/*
 * Drives the app's whole settings screen: a tutorial whose progress is kept as a step number in
 * the settings holder returned by general.dataHolder, then two bottom-navigation tabs, one for
 * general options and one for a per-app list. Nearly every control writes its new value to that
 * holder and calls refreshScreen, which redraws every visible part from the stored values rather
 * than patching single views. While the activity is visible, a one-second timer redraws whenever
 * needRefresh has been set, which is how results from billing callbacks and resume reach the
 * screen. The installed-app list is built on a background thread into three parallel lists, and
 * createAppList merges them into an adapter, retrying every 100 ms until loading has finished.
 * Billing runs through the inner MyBillingImpl, whose callbacks only leave texts in
 * buttonPayCheckSetText and toastText and ask for a redraw, so the visible change happens on the
 * next timer tick.
 */
package hu.fendanex.notificationdecoder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.fendanex.notificationdecoder.utils.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    /**
     * Context of the root container view, used for every settings, package and service lookup
     * below.
     */
    Context            mContext;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread; it carries only the periodic refresh task.
     */
    Handler            refreshHandler              = new Handler();
    /**
     * Replaced with a new task in each onResume; onPause removes callbacks by this reference, so
     * it must always point at the task that is currently scheduled.
     */
    Runnable           refreshRunnable;
    /**
     * Dirty flag read by the timer: refreshScreen(false) redraws only when it is set and clears it
     * before drawing.
     */
    boolean            needRefresh                 = true;
    ApplicationListingAdapter adapter;
    public ListView           lv_applicationlist   = null;
    /**
     * app_image, app_name and app_config are filled together by loadApps; each app_name entry ends
     * in ";index" pointing into the other two lists, because app_name alone is sorted afterwards.
     */
    ArrayList<Drawable>       app_image            = new ArrayList<>();
    ArrayList<String>         app_name             = new ArrayList<>();
    ArrayList<AppConfig> app_config           = new ArrayList<>();

    /**
     * Kept only in memory, not in the settings holder: it picks which of the two tutorial pages
     * (tutorial2 or tutorial2a) is shown while the stored step is 1.
     */
    boolean tutorial2Done = false;
    /**
     * One-shot texts left by billing callbacks: the next redraw applies them and then resets them
     * to empty, and an empty value means nothing is pending.
     */
    String  buttonPayCheckSetText = "";
    String  toastText             = "";

    Thread  threadLoadApps = null;

    private BottomNavigationItemView navigation_home;
    private BottomNavigationItemView navigation_notifications;
    private ScrollView tab1;
    private RelativeLayout tab2;
    private LinearLayout tutorial1;
    private LinearLayout tutorial2;
    private LinearLayout tutorial2a;
    private LinearLayout tutorial3;
    private LinearLayout tutorial4;
    private TableRow homeCompanion;
    private Button buttonNotification;
    private Button buttonBattery;
    private Button buttonCompanionApp;
    private ImageView imageViewNotification;
    private ImageView imageViewCompanionApp;
    private Button buttonPayCheck;
    private Spinner         bodySelector;
    private Spinner         titleSelector;
    private Switch switchEnableService;
    private Switch switchRemoveAccents;
    private Switch switchOnlyWhenDisplayOff;
    private Switch switchDoNotResend;
    private Switch switchShowOngoing;
    private Switch switchGroupView;
    private Switch          switchReverseOrder;
    private Switch          switchShowAppNamesOption;
    private BottomNavigationView navigation;
    /**
     * Chooses which tab refreshScreen draws once the tutorial is complete; the navigation listener
     * updates it.
     */
    private int bottomNavigationItemId = R.id.navigation_home;

    /**
     * True while the row of purchase buttons is open; drawTab1 closes it again once a purchase is
     * recorded.
     */
    private boolean payButtonsOpened = false;
    private Switch          switchConvertToUppercase;
    ProgressBar spinner;
    private Spinner watchSelector;

    /**
     * True only between onResume and onPause; createAppList and notificationAccessWait check it so
     * they do no UI work while the screen is hidden.
     */
    boolean activityVisible = false;

    /**
     * Records the chosen tab and redraws; returning true lets the bottom bar show the item as
     * selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            bottomNavigationItemId = item.getItemId();
            // The redraw is posted 10 ms later instead of run here, so it happens after this
            // listener has returned and the bar has applied the new selection.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshScreen("button");
                }
            }, 10);
            return true;
        }
    };
    /**
     * Volatile because the loader thread writes it while the main thread reads it in onResume and
     * createAppList.
     */
    private volatile boolean appsLoaded = false;
    /**
     * Together with appsLoaded it is changed only inside synchronized(this) blocks, so no two
     * loads can fill the shared lists at once.
     */
    private boolean appsLoadStarted = false;
    /**
     * Counts presses of the default-settings button; confirmDefaultSettings acts on it once it
     * passes 41.
     */
    private int confirmDefaultSettingsPressedCount = 0;
    /**
     * Set after the first initWatchSelector call so the adapter and listener are attached only
     * once, while the selection is still refreshed on every redraw.
     */
    boolean watchSelectorDone = false;

    /***********************************************************
     * Standard activity functions
     **********************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The context is taken from the inflated container, so setContentView has to run first.
        mContext = findViewById(R.id.container).getContext();

        // Needs the support action bar, which exists once the content view is set.
        setTitle();

        navigation_home          = findViewById(R.id.navigation_home);
        navigation_notifications = findViewById(R.id.navigation_notifications);
        tab1                     = findViewById(R.id.tab1);
        tab2                     = findViewById(R.id.tab2);
        tutorial1                = findViewById(R.id.tutorial1);
        tutorial2                = findViewById(R.id.tutorial2);
        tutorial2a               = findViewById(R.id.tutorial2a);
        tutorial3                = findViewById(R.id.tutorial3);
        tutorial4                = findViewById(R.id.tutorial4);
        homeCompanion            = findViewById(R.id.homeCompanion);
        buttonNotification       = findViewById(R.id.buttonNotification);
        buttonCompanionApp       = findViewById(R.id.buttonCompanionApp);
        buttonBattery            = findViewById(R.id.buttonBattery);
        imageViewNotification    = findViewById(R.id.imageViewNotification);
        imageViewCompanionApp    = findViewById(R.id.imageViewCompanionApp);
        navigation               = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        spinner = findViewById(R.id.progressBar1);

        watchSelector = findViewById(R.id.spinnerWatchType);

        titleSelector = findViewById(R.id.spinnerMinimizeTitle);
        // The spinner position is used directly as the stored title type, so Constants.titleTypes
        // must be ordered by type number.
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, Constants.titleTypes);
        titleAdapter.setDropDownViewResource(R.layout.spinner_item_big);
        titleSelector.setAdapter(titleAdapter);
        titleSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Enlarges the text of the currently shown item to 20 sp; the child can be null
                // before the spinner has laid out its view.
                if (adapterView.getChildAt(0) != null)
                    ((TextView)adapterView.getChildAt(0)).setTextSize(20);
                // Also fires when drawTab1 calls setSelection, so the value is written only when
                // it actually differs from the stored one.
                if (general.dataHolder(mContext).getTitleType() != i)
                    general.dataHolder(mContext).setTitleType(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        bodySelector = findViewById(R.id.spinnerBodyLimit);
        ArrayAdapter<String> bodyAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, Constants.bodyLimitNames);
        bodyAdapter.setDropDownViewResource(R.layout.spinner_item_big);
        bodySelector.setAdapter(bodyAdapter);
        bodySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapterView.getChildAt(0) != null)
                    ((TextView)adapterView.getChildAt(0)).setTextSize(20);
                // Turns the spinner position into a limit value; Constants.bodyLimitNames and
                // Constants.bodyLimitValues must therefore have the same length and order.
                int bodyLimit = Constants.bodyLimitValues.get(i);
                if (general.dataHolder(mContext).getBodyLimit() != bodyLimit)
                    general.dataHolder(mContext).setBodyLimit(bodyLimit);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        switchEnableService = findViewById(R.id.switchEnableService);
        switchEnableService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An attempt to switch the service on without the needed permissions gets an alert
                // and is reverted, so the holder never stores "enabled" while the service cannot
                // run.
                Switch  sw = (Switch) v;
                boolean checkedOrig = sw.isChecked();
                boolean checked = checkedOrig;
                if (!general.isServiceCanWork(mContext) && checked) {
                    alert("Missing permissions",
                            "Please go back to the Settings screen, and set the permission correctly",
                            "OK");
                    sw.setChecked(false);
                    checked = false;
                }
                // Stores the corrected value; switching off always goes through unchanged.
                general.dataHolder(mContext).serviceEnable(checked);
                refreshScreen("button");
            }
        });

        switchRemoveAccents = findViewById(R.id.switchRemoveAccents);
        switchRemoveAccents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch  sw = (Switch) v;
                boolean checked = sw.isChecked();
                general.dataHolder(mContext).setRemoveAccents(checked);
                refreshScreen("button");
            }
        });

        switchConvertToUppercase = findViewById(R.id.convertToUppercase);
        switchConvertToUppercase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch  sw = (Switch) v;
                boolean checked = sw.isChecked();
                general.dataHolder(mContext).setConvertToUppercase(checked);
                refreshScreen("button");
            }
        });

        switchOnlyWhenDisplayOff = findViewById(R.id.onlyWhenDisplayOff);
        switchOnlyWhenDisplayOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch  sw = (Switch) v;
                boolean checked = sw.isChecked();
                general.dataHolder(mContext).setOnlyWhenDisplayOff(checked);
                refreshScreen("button");
            }
        });

        switchDoNotResend = findViewById(R.id.doNotResend);
        switchDoNotResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw      = (Switch) v;
                boolean checked = sw.isChecked();
                general.dataHolder(mContext).setDoNotResend(checked);
                refreshScreen("button");
            }
        });

        switchShowOngoing = findViewById(R.id.switchShowOngoing);
        switchShowOngoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw      = (Switch) v;
                boolean checked = sw.isChecked();
                general.dataHolder(mContext).setShowOngoing(checked);
                refreshScreen("button");
            }
        });

        switchGroupView = findViewById(R.id.switchGroupView);
        switchGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch sw      = (Switch) v;
                boolean checked = sw.isChecked();
                // The switch is inverted against the stored flag: checked means grouped display,
                // stored as display-only-newest set to false.
                general.dataHolder(mContext).setDisplayOnlyNewest(!checked);
                refreshScreen("button");
            }
        });

        switchReverseOrder = findViewById(R.id.switchReverseOrder);
        switchReverseOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other switches this one and the next do not redraw; their new state
                // shows up at the next redraw.
                Switch switchView = (Switch) v;
                boolean checked = switchView.isChecked();
                general.dataHolder(mContext).setInboxReverse(checked);
            }
        });

        switchShowAppNamesOption = findViewById(R.id.switchShowAppNamesOption);
        switchShowAppNamesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch switchView = (Switch) v;
                boolean checked = switchView.isChecked();
                general.dataHolder(mContext).setShowAppNamesOption(checked);
            }
        });

        buttonPayCheck = findViewById(R.id.buttonPayCheck);

        // Billing is set up before anything is drawn, because with no store installed payInit
        // records a purchase marker that the first drawTab1 must already see.
        payInit();

        // Starts the background app load early so the list is usually ready by the time the second
        // tab is opened; the forced draw after it does not wait for it.
        reloadApps();
        refreshScreen("start");
    }




    @Override
    protected void onResume() {
        super.onResume();

        // Dropping the list view reference makes drawTab2 and createAppList fetch and fill it
        // again after a return to the screen.
        lv_applicationlist = null;

        // Reloads only after an earlier load has finished, picking up apps installed or removed
        // while away; on the first resume the load started in onCreate is still running and is
        // left alone.
        if (appsLoaded) {
            reloadApps();
        }

        activityVisible = true;
        // Each run posts itself again 1000 ms later, giving a one-second redraw tick that draws
        // only when needRefresh is set; it continues until onPause removes it.
        refreshHandler.postDelayed(refreshRunnable = new Runnable() {
            public void run() {
                refreshScreen("refreshRunnable");
                refreshHandler.postDelayed(refreshRunnable, 1000);
            }
        }, 1000);

        // "resume" only sets the dirty flag, so the actual redraw happens on the first timer tick
        // about a second later.
        refreshScreen("resume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityVisible = false;
        // Stops the tick so nothing is redrawn while the activity is not visible.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        payDeinit();
    }

    /***********************************************************
     * Custom Screen handler functions
     **********************************************************/
    private void refreshScreen(String refResource) {
        // Sorts redraw requests by source: "start" and "button" draw at once, "refreshRunnable"
        // draws only if something is pending, and "resume", "inappbilling" and any other source
        // just mark the screen dirty for the next tick.
        if (refResource.equals("start")) {refreshScreen(true);
        } else if (refResource.equals("resume")) {needRefresh = true;
        } else if (refResource.equals("button")) {refreshScreen(true);
        } else if (refResource.equals("inappbilling")) {needRefresh = true;
        } else if (refResource.equals("refreshRunnable")) {refreshScreen(false);
        } else { needRefresh = true; }
    }

    private void refreshScreen(boolean forced) {
        // The timer path returns here when nothing has changed; forced calls always pass.
        if (!forced && !needRefresh) return;
        // The flag is cleared before drawing, so a request that arrives while drawing is kept for
        // the next tick.
        needRefresh = false;

        general.log("MainActivity", "isBatteryOptimizationDisabled: "+general.isBatteryOptimizationDisabled(mContext));

        // The action bar is hidden while the tutorial is in progress past its first page
        if (general.dataHolder(mContext).isTutorialDone() || general.dataHolder(mContext).getTutorialDone() == 0) {
            // The bar shows at step 0 and after completion, and is hidden on the later tutorial
            // pages.
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

        // Applies and then clears a pending check-button label, so each stored text is shown only
        // once.
        if (!buttonPayCheckSetText.isEmpty()) {
            buttonPayCheck.setText(buttonPayCheckSetText);
            buttonPayCheckSetText = "";
        }
        if (!toastText.isEmpty()) {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            toastText = "";
        }

        // Both tabs are hidden first; the end of this method makes at most one of them visible
        // again.
        tab1.setVisibility(View.GONE);
        tab2.setVisibility(View.GONE);

        // Tutorial page i is visible while the stored step is i or less and the tutorial is not
        // complete; with step 2, the first two pages are gone and tutorial3 and tutorial4 are
        // visible.
        for (int i=0;i<4;i++) {
            int vis;

            if (general.dataHolder(mContext).getTutorialDone() > i) {
                vis = View.GONE;
            } else {
                vis = View.VISIBLE;
            }
            if (general.dataHolder(mContext).isTutorialDone()) {
                vis = View.GONE;
            }

            // Maps the loop index to its page views; page 1 exists in two versions, chosen by
            // tutorial2Done.
            switch (i) {
                case 0: tutorial1.setVisibility(vis); break;
                case 1:
                    tutorial2.setVisibility(View.GONE);
                    tutorial2a.setVisibility(View.GONE);
                    if (!tutorial2Done)
                        tutorial2.setVisibility(vis);
                    else
                        tutorial2a.setVisibility(vis);
                    break;
                case 2: tutorial3.setVisibility(vis); break;
                case 3: tutorial4.setVisibility(vis); break;
            }
        }

        WatchType watchType = WatchType.get(mContext, general.dataHolder(mContext).watchType());
        // The Next button is only INVISIBLE when access is missing, so it keeps its space, while
        // the settings button and the done image are fully GONE when not needed.
        findViewById(R.id.tutorial2ButtonNext).setVisibility(general.isNotificationAccessEnabled(mContext)?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.tutorial2ButtonSettings).setVisibility(!general.isNotificationAccessEnabled(mContext)?View.VISIBLE:View.GONE);
        findViewById(R.id.tutorial2ImageNotificationDone).setVisibility(general.isNotificationAccessEnabled(mContext)?View.VISIBLE:View.GONE);

        // Next on the device page appears only once a watch type other than 0 has been stored.
        findViewById(R.id.tutorial3ButtonNext).setVisibility(general.dataHolder(mContext).watchType()!=0?View.VISIBLE:View.INVISIBLE);
        // The companion-app button appears only for a watch type that names an app package; the
        // page's picture and texts follow the same stored type.
        findViewById(R.id.tutorial4ButtonSettings).setVisibility(!watchType.appPackage.isEmpty()?View.VISIBLE:View.INVISIBLE);
        ((ImageView)findViewById(R.id.tutorial4Image)).setImageDrawable(getDrawable(watchType.appPictureResource));
        ((TextView)findViewById(R.id.tutorial4Header)).setText(getString(watchType.appHeaderResource));
        ((TextView)findViewById(R.id.tutorial4Text)).setText(getString(watchType.appTextResource));
        WatchType.tutorial3SelectDevice(mContext);

        // Bottom navigation exists only after the tutorial is complete.
        navigation.setVisibility(general.dataHolder(mContext).isTutorialDone()?View.VISIBLE:View.GONE);
        // Tab titles switch to their "checked" strings once all features can work or the service
        // is enabled and able to run.
        navigation_home.setTitle(getString(general.isAllFeatureCanWork(mContext) ?
                R.string.title_home_checked : R.string.title_home));
        navigation_notifications.setTitle(getString(general.dataHolder(mContext).isServiceEnabledAndCanWork()?
                R.string.title_notifications_checked : R.string.title_notifications));

        // A tab is drawn only after the tutorial is complete; before that only the tutorial pages
        // set above are shown.
        if (general.dataHolder(mContext).isTutorialDone()) {
            switch (bottomNavigationItemId) {
                case R.id.navigation_home: {tab1.setVisibility(View.VISIBLE); drawTab1(); } break;
                case R.id.navigation_notifications: {tab2.setVisibility(View.VISIBLE); drawTab2(); } break;
            }
        }
    }

    /***********************************************************
     * Button handler
     **********************************************************/
    public void buttonClick(View v) {
        // Shared click handler for the layout's buttons and images, dispatching on the view id;
        // tutorial progress is saved as a step number with setTutorialDone(int), and
        // setTutorialDone(boolean) marks it complete or restarts it.
        general.log("MainActivity", "buttonClick: "+v.toString());
        switch (v.getId()) {
            case R.id.buttonRestartTutorial: general.dataHolder(mContext).setTutorialDone(false); refreshScreen("button"); break;
            case R.id.tutorial1ButtonNext:   general.dataHolder(mContext).setTutorialDone(1); refreshScreen("button"); break;
            // Goes on to the second half of page 1 only when notification access is already
            // granted; otherwise it explains with an alert.
            case R.id.tutorial2ButtonNext:   {
                if (general.isNotificationAccessEnabled(mContext)) {
                    tutorial2Done = true;
                    refreshScreen("button");
                } else {
                    alert(getString(R.string.tutorial2Header), getString(R.string.tutorial2Header), getString(R.string.ok));
                }
                break;
            }
            case R.id.tutorial2ButtonSettings : notificationAccessOpenSettingsPage(); break;
            // Stores step 2 and resets tutorial2Done, so a restarted tutorial shows the first half
            // of page 1 again.
            case R.id.tutorial2aButtonNext   : general.dataHolder(mContext).setTutorialDone(2); tutorial2Done = false; refreshScreen("button"); break;
            case R.id.tutorial2aButtonSettings : startPowerSaverIntent(); break;

            // When the chosen watch type needs a companion app that is not installed, a dialog
            // lets the user continue to step 3 anyway or stay on this page.
            case R.id.tutorial3ButtonNext:   {
                WatchType watchType = WatchType.get(mContext, general.dataHolder(mContext).watchType());
                general.log("WatchType",  watchType.toString());
                if (!watchType.appPackage.isEmpty() && !general.isAppInstalled(mContext, watchType.appPackage)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.app_missing_header));
                    builder.setMessage(getString(R.string.app_missing_text));
                    builder.setPositiveButton(
                            R.string.use_instead,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    general.dataHolder(mContext).setTutorialDone(3);
                                    refreshScreen("button");
                                }
                            });
                    builder.setNegativeButton(
                            R.string.backButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                } else {
                    general.dataHolder(mContext).setTutorialDone(3);
                    refreshScreen("button");
                }
                break;
            }
            case R.id.tutorial4ButtonBack:   general.dataHolder(mContext).setTutorialDone(2); refreshScreen("button"); break;
            case R.id.tutorial4ButtonSettings: companionAppOpen(); break;

            case R.id.imageViewNotification: startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); break;

            case R.id.buttonNotification: notificationAccessOpenSettingsPage(); break;
            case R.id.buttonCompanionApp: companionAppOpenPopup(); break;
            case R.id.buttonBattery     : startPowerSaverIntent(); break;


            // Both buttons send a test notification; from the tutorial the dialog asks whether it
            // arrived, while the settings tab only gives an OK.
            case R.id.tutorial4ButtonNext:
            case R.id.buttonTest: {
                (new NotificationSender()).testNotification(mContext);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(getString(R.string.testing_header));
                if (v.getId() == R.id.buttonTest) {
                    builder.setMessage(getString(R.string.testing_text2));
                    builder.setNegativeButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                } else {
                    builder.setMessage(getString(R.string.testing_text));
                    builder.setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A "yes" completes the tutorial, turns the service on and
                                    // moves to the app list tab.
                                    general.dataHolder(mContext).setTutorialDone(true);
                                    general.dataHolder(mContext).serviceEnable(true);
                                    // Changing the selected item goes through the same navigation
                                    // listener, which updates bottomNavigationItemId and schedules
                                    // its own redraw.
                                    navigation.setSelectedItemId(R.id.navigation_notifications);
                                    refreshScreen("button");
                                    // The hint to pick apps waits 2 seconds so it appears after
                                    // the tab switch has been drawn.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert(getString(R.string.title_notifications_checked),
                                                    getString(R.string.please_select_apps),
                                                    getString(R.string.ok));
                                        }
                                    }, 2000);
                                }
                            });

                    builder.setNegativeButton(
                            R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                }
                builder.create().show();
            } break;

            case R.id.button2:                    confirmDefaultSettings(); break;

            case R.id.buttonPay:                  {
                // Former free supporters are sent to an external page in a browser app; everyone
                // else gets the row of purchase buttons.
                if (general.dataHolder(mContext).wasFreeSupporter()) {
                    Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    intent.setData(Uri.parse("https://donate.example/paypal/?source=hu.fendanex.notificationdecoder"));
                    startActivity(intent);
                } else {
                    payButtonsOpened = true;
                    refreshScreen("button");
                } break;  }
            case R.id.buttonPayCheck:             buyCheckClick(); break;
            case R.id.buttonPayCancel:            payButtonsOpened = false; refreshScreen("button"); break;
            case R.id.buttonPay1:
            case R.id.buttonPay2:
            case R.id.buttonPay5:
            case R.id.buttonPay10:
                // The SKU is chosen from the pressed button and stored in skuToBuy before
                // buyClick, which reads it; onPurchasesUpdated reads it again later.
                skuToBuy = Constants.ITEM_SKU.getSkuByButton(v.getId());
                buyClick();
                break;


            // Each device image stores its choice through WatchType, redraws so the Next button
            // can appear, and then moves focus to that button.
            case R.id.imageHonorSmartwatches:     WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHonorBlack:            WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHonorColor:            WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHonorNewGen:           WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHuaweiSmartwatches:    WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHuaweiBlack:           WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHuaweiColor:           WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageHuaweiNewGen:          WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            // The logo restarts the tutorial, like buttonRestartTutorial.
            case R.id.imageLogo:                  general.dataHolder(mContext).setTutorialDone(false); refreshScreen("button"); break;
            case R.id.imageXiaomi:                WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageOther:                 WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageVivomove:              WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
            case R.id.imageVivosmart:             WatchType.tutorial3SelectDevice(v.getId(), mContext); refreshScreen("button"); findViewById(R.id.tutorial3ButtonNext).requestFocus(); break;
        }
    }


    /***********************************************************
     * Application List functions
     **********************************************************/
    private void reloadApps() {
        // The lists are emptied and appsLoaded reset on the main thread before the new thread
        // starts, so createAppList waits instead of reading half-filled lists.
        app_name.clear();
        app_image.clear();
        app_config.clear();
        appsLoaded = false;
        // If an earlier load is still running, loadApps returns at once on this thread because
        // appsLoadStarted is set.
        threadLoadApps = new Thread() {
            public void run() {
                loadApps();
            }
        };
        threadLoadApps.start();
    }


    /**
     * Returns true when the lists are complete and false when another load is in progress; if no
     * load has begun, the caller does the whole load itself on its own thread.
     */
    public boolean loadApps() {
        synchronized (this) {
            if (appsLoaded) return true;
            if (appsLoadStarted) return false;
            appsLoadStarted = true;
        }

        List<ApplicationInfo> packages; //ApplicationInfo - package info, PackageInfo - activity info
        PackageManager             pm;
        pm       = getPackageManager();
        // With GET_META_DATA the list covers every installed application, which the checks below
        // narrow down.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        int  i=0;
        for (ApplicationInfo packageInfo : packages) {
            final String packageName = packageInfo.packageName;
            boolean globalApp        = true; // system produced user-less apps testing

            // System apps that were never updated and declare no activity are dropped; updated
            // system apps and those with activities stay.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                    && !appHaveActivities(packageName)) globalApp = false;
            // The app's own package is never listed.
            if (packageName.equals("hu.fendanex.notificationdecoder")) globalApp = false;

            if (!globalApp) continue;
            String id;
            try {
                // A label that cannot be read falls back to the package name, and the next check
                // then drops that app.
                id = pm.getApplicationLabel(packageInfo).toString();
            } catch (Exception e) {
                id = packageName;
            }
            // Apps whose label is just their package name are skipped.
            if (id.equals(packageName)) continue;

            // The icon stays null if the package disappears between the listing and this lookup.
            Drawable img = null;
            try {
                img = pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            app_config.add(new AppConfig(mContext, packageName));
            // The label gets the running index as a suffix, for example "Mail;7" when the entry
            // was added eighth, because app_config and app_image are stored in that same order.
            app_name.add(id+";"+i);
            app_image.add(img);
            i++;
        }
        // Sorting only app_name is safe because of the suffix; as the whole string is compared,
        // equal labels order by suffix text, for example "Mail;10" before "Mail;9".
        Collections.sort(app_name, String.CASE_INSENSITIVE_ORDER);
        synchronized (this) {
            // Both flags are set together under the lock, so a waiting createAppList sees either a
            // finished load or none.
            appsLoaded = true;
            appsLoadStarted = false;
        }
        return true;
    }


    public void createAppList() {
        // Starts the retry count at 0.
        createAppList(0);
    }
    /**
     * iteration counts retries that are 100 ms apart, so after 300 retries (about 30 seconds) it
     * gives up with an error alert.
     */
    public void createAppList(final int iteration) {
        // Does nothing unless the app list tab is selected, the activity is visible and drawTab2
        // has set the list view.
        if (bottomNavigationItemId != R.id.navigation_notifications) return;
        if (!activityVisible) return;
        boolean serviceEnabled = general.dataHolder(mContext).isServiceEnabledAndCanWork();

        if (lv_applicationlist == null) return;

        if (serviceEnabled) {
            // When the service is enabled the list needs loaded apps; a load still running
            // elsewhere makes it try again 100 ms later.
            if (!loadApps()) {
                if (iteration > 300) {
                    alert("Error", "Error loading application list", getString(R.string.ok));
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createAppList(iteration+1);
                        }
                    }, 100);
                }
                return;
            }
        }

        ArrayList<Drawable> image = new ArrayList<>();
        ArrayList<String>   name  = new ArrayList<>();
        ArrayList<AppConfig> config = new ArrayList<>();

        // The first row is always the global entry, an AppConfig with an empty package name and a
        // transparent icon.
        config.add(new AppConfig(mContext, ""));
        name.add(getString(R.string.notifications_tab_global_name));
        image.add(new ColorDrawable(Color.TRANSPARENT));

        if (serviceEnabled) {
            // Two passes: apps with emoji enabled first, then the rest
            for (int a=0;a<2;a++) {
                for (int i = 0; i < app_name.size(); i++) {

                    // Each entry is "label;index", the index points into app_config and app_image
                    String[] nameParts = app_name.get(i).split(Pattern.quote(";"));
                    int position = -1;
                    try {
                        position = Integer.parseInt(nameParts[nameParts.length-1]);
                    } catch (NumberFormatException e) {
                    }
                    // A missing or out-of-range index means the lists are being rebuilt by
                    // reloadApps, so the whole build is retried 100 ms later.
                    if (position < 0 || app_config.size() <= position) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createAppList(iteration+1);
                            }
                        }, 100);
                        return;
                    }

                    // && binds tighter than ||, so this reads as (enabled and pass 0) or (not
                    // enabled and pass 1).
                    if (app_config.get(position).emojiEnabled() && a == 0 || !app_config.get(position).emojiEnabled() && a == 1) {
                        name.add(TextUtils.join(";", Arrays.copyOf(nameParts, nameParts.length - 1)));
                        config.add(app_config.get(position));
                        image.add(app_image.get(position));
                    }
                }
            }
        }
        // With the service off, the adapter gets only the global row.
        adapter = new ApplicationListingAdapter(this, config, name, image);
        // Swaps the progress bar drawTab2 showed for the filled list.
        spinner.setVisibility(View.INVISIBLE);
        lv_applicationlist.setVisibility(View.VISIBLE);
        lv_applicationlist.setAdapter(adapter);
    }

    /**
     * True only when the package declares at least one activity; a missing package manager, a
     * package that cannot be found or an empty activity list all give false.
     */
    private boolean appHaveActivities(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) return false;

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                ActivityInfo[] activities = pi.activities;

                if (activities == null) return false;

                if (activities.length > 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Opens the system notification-listener settings with request code 1 and starts polling for
     * access.
     */
    public void notificationAccessOpenSettingsPage() {
        Toast.makeText(mContext, getString(R.string.notification_access_toast), Toast.LENGTH_LONG).show();
        try {
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1);
        } catch (Exception e) {
        }
        notificationAccessWait(0);
    }

    /**
     * Checked once a second for up to 60 calls; when access appears it closes the settings screen
     * started with request code 1.
     */
    public void notificationAccessWait(final int i) {
        if (general.isNotificationAccessEnabled(mContext)) {
            finishActivity(1);
        } else if (i < 60) {
            // After the first four checks, if the user is back on this screen without access, the
            // settings are opened again with a toast and polling stops; while the screen stays
            // hidden it keeps polling until i reaches 60.
            if (i > 3 && activityVisible) {
                try {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } catch (Exception e) {
                }
                Toast.makeText(mContext, getString(R.string.notification_access_toast), Toast.LENGTH_LONG).show();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationAccessWait(i + 1);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Walks Constants.POWERMANAGER_INTENTS and offers the first one general.isCallable accepts;
     * when none fits, a generic dialog offers the battery settings or the app details page.
     */
    public void startPowerSaverIntent() {
        for (final Intent intent : Constants.POWERMANAGER_INTENTS) {
            if (general.isCallable(mContext, intent)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(Build.MANUFACTURER + " " + getString(R.string.protected_apps))
                        .setMessage(String.format("%s requires to be 'White list' to function properly.\nDisable %s from list.\n",
                                mContext.getString(R.string.app_name),
                                mContext.getString(R.string.app_name)
                        ))
                        .setPositiveButton(R.string.go_to_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // If the maker-specific screen fails to start, the app
                                        // details page is tried, and if that fails too the user is
                                        // told to open the battery settings by hand.
                                        try {
                                            mContext.startActivity(intent);
                                        } catch (Exception e) {
                                            try {
                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(android.net.Uri.parse("package:" + "hu.fendanex.notificationdecoder"));
                                                mContext.startActivity(i);
                                            } catch (Exception e2) {
                                                alert(Build.MANUFACTURER + " " + getString(R.string.protected_apps), getString(R.string.open_battery_settings_manually), getString(R.string.ok));
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
                // Only the first matching intent is offered.
                return;
            }
        }
        new AlertDialog.Builder(mContext)
                .setTitle(Build.MANUFACTURER + " " + getString(R.string.protected_apps))
                .setMessage(String.format("%s maybe requires to be 'White list' or Disable Battery Optimization to function properly.\nDisable %s from list in your phone's Battery Settings if you find that notifications don't always arrive.\n\n"+getString(R.string.battery_optimization_toast),
                        getString(R.string.app_name),
                        getString(R.string.app_name)
                        ))
                .setPositiveButton("Battery settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                batteryOptimizeationOpenSettingsPage();
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton("App settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(android.net.Uri.parse("package:" + "hu.fendanex.notificationdecoder"));
                                    mContext.startActivity(i);
                                } catch (Exception e) {
                                    batteryOptimizeationOpenSettingsPage();
                                }
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    void batteryOptimizeationOpenSettingsPage() {
        // The same long toast is queued three times so the hint stays on screen longer while the
        // user is in the settings.
        for (int i=0;i<3;i++)
            Toast.makeText(mContext, getString(R.string.battery_optimization_toast), Toast.LENGTH_LONG).show();

        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }


    public void requestPermissions() {
        // Each entry of Constants.permissionsNeeded is an array whose first element is the
        // permission name; those names are requested together with request code 0.
        String[] permissionsNeeded = new String[Constants.permissionsNeeded.length];
        {
            int i = 0;
            for (String[] permissionsNeeded1 : Constants.permissionsNeeded) {
                permissionsNeeded[i++] = permissionsNeeded1[0];
            }
        }
        ActivityCompat.requestPermissions(this, permissionsNeeded, 0);
    }


    public void askBatteryOptimization() {
        Intent intent = new Intent();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // If the app is already exempt from battery optimization, the general list is opened;
        // otherwise the system dialog asking to exempt this package is shown.
        if (pm.isIgnoringBatteryOptimizations("hu.fendanex.notificationdecoder")) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:hu.fendanex.notificationdecoder"));
        }
        startActivity(intent);
    }

    /***********************************************************
     * Custom functions
     **********************************************************/
    public void companionAppOpenPopup() {
        // Title and text come from the current watch type's companion-app strings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(new WatchType(mContext).appName));
        builder.setMessage(getString(new WatchType(mContext).appTextResource));
        builder.setPositiveButton(
                R.string.openAppButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress bar is shown and the launch is posted 100 ms later, so the
                        // bar is drawn before the launch work starts.
                        spinner.setVisibility(View.VISIBLE);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                companionAppOpen();
                            }
                        }, 100);
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }



    /**
     * Returns without doing anything when the watch type names no package or the package is not
     * installed.
     */
    public void companionAppOpen() {
        Intent   launchIntent;
        launchIntent = new Intent();
        WatchType wt = new WatchType(mContext);

        if (wt.appPackage.isEmpty()) return;
        if (!general.isAppInstalled(mContext, wt.appPackage)) return;
        // With no activity name the package's default launch intent is used; otherwise the named
        // activity is started directly.
        if (wt.appActivity.isEmpty()) {
            launchIntent = getPackageManager().getLaunchIntentForPackage(wt.appPackage);
        } else {
            launchIntent.setComponent(new ComponentName(wt.appPackage,wt.appActivity));
        }

        startActivity(launchIntent);
    }


    /**
     * Tries the store app's details link first and falls back to the web store page when no
     * activity handles it.
     */
    public void openPlayStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }



    public void confirmDefaultSettings() {
        // On the 42nd press the stored purchase state is toggled: cleared if set, otherwise set to
        // a fixed marker. The counter is also reset by confirming the dialog, so only presses
        // without confirming count toward 42.
        confirmDefaultSettingsPressedCount++;
        if (confirmDefaultSettingsPressedCount > 41) {
            if (general.dataHolder(mContext).isPurchased()) {
                general.dataHolder(mContext).clearPurchase();
            } else {
                general.dataHolder(mContext).setPurchase("easteregg");
            }
            Toast.makeText(this, getString(R.string.already_supporter), Toast.LENGTH_LONG).show();
            confirmDefaultSettingsPressedCount = 0;
        }

        // The confirmation dialog appears on every press, including the one that toggled the
        // purchase state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.default_settings_header));
        builder.setMessage(getString(R.string.default_settings_text));
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress bar is shown and the list view dropped before resetting,
                        // and the reset runs 100 ms later, so the bar is drawn first.
                        spinner.setVisibility(View.VISIBLE);
                        lv_applicationlist = null;
                        refreshScreen("button");
                        confirmDefaultSettingsPressedCount = 0;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDefaultSettings();
                            }
                        }, 100);
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    public void loadDefaultSettings() {
        // Resets the global config (empty package name) and every saved app config.
        new AppConfig(mContext, "").clearData(true);
        for (String packageName : AppConfig.getSavedApps(mContext)) {
            new AppConfig(mContext, packageName).clearData(true);
        }
        // the listed apps' configs were loaded before the clear
        for (AppConfig appConfig : app_config) appConfig.load();

        // Dropping the list view makes the next draw of the second tab rebuild the list from the
        // reloaded configs.
        lv_applicationlist = null;
        refreshScreen("button");
    }

    /**
     * Builds the list of watch types whose listEnabled is set and finds the stored type's position
     * in it; if the stored type is not listed, position 0 is selected.
     */
    public void initWatchSelector() {
        ArrayList<WatchType> watchTypes1 = new ArrayList<>();

        int selection = 0;
        for (WatchType _watchType : Constants.watchTypes) {
            WatchType watchType = new WatchType(mContext, _watchType.type);
            if (watchType.listEnabled) {
                watchTypes1.add(watchType);
                if (watchType.type == general.dataHolder(mContext).watchType()) selection = watchTypes1.size() - 1;
            }
        }
        // Adapter and listener are attached only on the first call; later calls only move the
        // selection.
        if (!watchSelectorDone) {
            CustomAdapter watchSelectorAdapter = new CustomAdapter(mContext, watchTypes1);
            watchSelector.setAdapter(watchSelectorAdapter);
            watchSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long row) {
                    int s = ((WatchType) (parent.getAdapter().getItem(pos))).type;
                    // setSelection also fires this listener, so it writes and redraws only when
                    // the type really changes, which keeps redraws from looping.
                    if (s != general.dataHolder(mContext).watchType()) {
                        general.dataHolder(mContext).setWatchType(s);
                        refreshScreen("button");
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        watchSelector.setSelection(selection);
        watchSelectorDone = true;
    }




    /***********************************************************
     * Custom tab drawing functions
     **********************************************************/
    public void drawTab1(String type) { refreshScreen(type); }

    private void drawTab1() {
        // With notification access the check image is shown instead of the button that opens the
        // settings.
        boolean notificationAccess = general.isNotificationAccessEnabled(mContext);
        if (notificationAccess) {
            buttonNotification. setVisibility(View.GONE);
            imageViewNotification. setVisibility(View.VISIBLE);
        } else {
            buttonNotification. setVisibility(View.VISIBLE);
            imageViewNotification. setVisibility(View.GONE);
        }

        // The companion app's name is always shown; the open button appears only when the watch
        // type names an app package.
        if (new WatchType(mContext).appPackage.isEmpty()) {
            ((TextView) findViewById(R.id.homeCompanionText)).setText(getString(new WatchType(mContext).appName));
            buttonCompanionApp.setVisibility(View.GONE);
            imageViewCompanionApp.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.homeCompanionText)).setText(getString(new WatchType(mContext).appName));
            buttonCompanionApp.setVisibility(View.VISIBLE);
            imageViewCompanionApp.setVisibility(View.GONE);
        }

        initWatchSelector();

        // The three title-shortening rows are shown only for watch types whose title can be cut.
        final int titleVis = new WatchType(mContext).isTitleCuttable()?View.VISIBLE:View.GONE;
        findViewById(R.id.rowMinimizeTitle1).setVisibility(titleVis);
        findViewById(R.id.rowMinimizeTitle2).setVisibility(titleVis);
        findViewById(R.id.rowMinimizeTitle3).setVisibility(titleVis);
        titleSelector.setSelection(general.dataHolder(mContext).getTitleType());

        // The three body-limit rows are shown only for watch types whose body can be trimmed.
        final int bodyVis = new WatchType(mContext).isBodyTrimmable()?View.VISIBLE:View.GONE;
        findViewById(R.id.rowBodyLimit1).setVisibility(bodyVis);
        findViewById(R.id.rowBodyLimit2).setVisibility(bodyVis);
        findViewById(R.id.rowBodyLimit3).setVisibility(bodyVis);
        // Ends with the last index whose value is at least the stored limit, or 0 if none is; with
        // values 200, 100, 50 and a stored 100, indices 0 and 1 qualify and 1 is selected.
        int i=0;
        int y=0;
        for (int x : Constants.bodyLimitValues) {
            if (general.dataHolder(mContext).getBodyLimit() <= x) y = i;
            i++;
        }
        bodySelector.setSelection(y);

        // Switches are set from the stored values on every draw; setChecked does not fire the
        // click listeners, so this does not write anything back.
        switchEnableService.setChecked(general.dataHolder(mContext).isServiceEnabledAndCanWork());
        switchRemoveAccents.setChecked(general.dataHolder(mContext).removeAccents());
        switchShowOngoing.setChecked(general.dataHolder(mContext).showOngoing());
        final boolean purchased = general.dataHolder(mContext).isPurchased();
        // The extra options below can be changed only once a purchase is recorded; without one
        // they still show their stored state but are disabled.
        switchShowAppNamesOption.setEnabled(purchased);
        switchShowAppNamesOption.setChecked(general.dataHolder(mContext).showAppNamesOptionEnabledReal()==1);
        switchConvertToUppercase.setEnabled(purchased);
        switchConvertToUppercase.setChecked(general.dataHolder(mContext).convertToUppercase());
        switchOnlyWhenDisplayOff.setEnabled(purchased);
        switchOnlyWhenDisplayOff.setChecked(general.dataHolder(mContext).onlyWhenDisplayOff());
        switchDoNotResend.setEnabled(purchased);
        switchDoNotResend.setChecked(general.dataHolder(mContext).doNotResend());
        // Reverse order can be changed only when purchased and the group-view switch is checked.
        switchReverseOrder.setEnabled(purchased&&switchGroupView.isChecked());
        switchReverseOrder.setChecked(general.dataHolder(mContext).isInboxReverse());
        switchGroupView.setEnabled(purchased);
        switchGroupView.setChecked(!general.dataHolder(mContext).isDisplayOnlyNewest());
        titleSelector.setEnabled(purchased);
        // The spinner backgrounds are tinted dark when enabled and gray when locked.
        titleSelector.getBackground().setColorFilter(getColor(purchased ? R.color.colorPrimaryDark : R.color.bright_gray), PorterDuff.Mode.SRC_ATOP);
        bodySelector.setEnabled(purchased);
        bodySelector.getBackground().setColorFilter(getColor(!purchased ? R.color.bright_gray : R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);

        // A recorded purchase closes the pay buttons.
        if (purchased) payButtonsOpened = false;
        Log.v("buyedSKU", "SKU: "+general.dataHolder(mContext).getPurchaseSKU());
        // && binds tighter than ||: the pay row shows when the buttons are closed and nothing is
        // purchased, and always for a former free supporter.
        findViewById(R.id.rowPay).setVisibility(!payButtonsOpened&&!purchased||general.dataHolder(mContext).wasFreeSupporter()?View.VISIBLE:View.GONE);
        findViewById(R.id.rowPayDone).setVisibility(purchased?View.VISIBLE:View.GONE);
        findViewById(R.id.rowPayCancel).setVisibility(payButtonsOpened?View.VISIBLE:View.GONE);
        findViewById(R.id.rowPayCheck).setVisibility(payButtonsOpened?View.VISIBLE:View.GONE);
        findViewById(R.id.payBox).setBackground(getDrawable(purchased?R.drawable.cell_shape_green:R.drawable.cell_shape_gray));
        findViewById(R.id.rowPayButtons).setVisibility(payButtonsOpened?View.VISIBLE:View.GONE);


        // Button labels come from each SKU's toString.
        for (Constants.ITEM_SKU sku : Constants.ITEM_SKUS) {
            ((Button)findViewById(sku.buttonResource)).setText(sku.toString());
        }
    }


    /**
     * Public entry that forces the list to be rebuilt before redrawing.
     */
    public void drawTab2(String type) { lv_applicationlist = null; refreshScreen(type); }
    private void drawTab2() {
        // The reference is reset every time, so each draw of this tab rebuilds the list.
        lv_applicationlist = null;
        if (lv_applicationlist == null) {
            spinner.setVisibility(View.VISIBLE);
            lv_applicationlist = findViewById(R.id.lv_applicationlist);
            lv_applicationlist.setVisibility(View.GONE);

            // The progress bar is drawn before createAppList, which may have to wait for the
            // loader, fills and shows the list.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    createAppList(0);
                }
            }, 100);
        }
    }

    /***********************************************************
     * Custom popups
     **********************************************************/
    public void alert(final String title, final String text, final String buttonText) {
        // Posted to the UI thread so it can also be called from the loader thread or billing
        // callbacks; skipped while the activity is finishing, and only the button closes it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
    }


    public void setTitle() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds a centered, bold, white title view and installs it as the action bar's custom
        // view.
        TextView titleTextView = new TextView(this);
        titleTextView.setText(getString(R.string.app_name));
        titleTextView.setTextSize(20);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(getColor(android.R.color.white));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(titleTextView);
    }


    /******************************************************
     *
     * Google PlayBilling Billing Client
     *
     ******************************************************/

    public static boolean isGoogleInstalled(android.content.pm.PackageManager p) {
        // True only when the store package is installed and enabled; a missing package gives
        // false.
        try {
            return p.getApplicationInfo("com.android.vending", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stays null when payInit finds no store.
     */
    MyBillingImpl myBilling  = null;
    /**
     * Set by the purchase buttons, and overwritten with the purchase's first SKU during
     * acknowledge and consume so the stored value matches what was actually bought.
     */
    String                        skuToBuy;

    public void buyClick() {
        myBilling.buy(skuToBuy);
    }

    public void buyCheckClick() {
        // Shows the "checking" label and queries purchases a second later.
        buttonPayCheck.setText(getString(R.string.already_a_supporter_checking));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyItem();
            }
        }, 1000);
    }

    private void payInit() {
        // With the store present, billing starts; without it, a fixed marker is stored as the
        // purchase and a redraw is requested.
        if (isGoogleInstalled(getPackageManager())) {
            myBilling = new MyBillingImpl();
            myBilling.initialize();
        } else {
            general.log("inappbilling", "no google installed");
            general.dataHolder(mContext).setPurchase("nogoogleplay");
            refreshScreen("inappbilling");
        }
    }

    public void verifyItem() {
        myBilling.query();
    }

    private void payDeinit() {}

    /**
     * Wraps a BillingClient that reports purchase results to this object; the outer activity's
     * fields carry SKU, texts and redraw requests between its callbacks and the screen.
     */
    public class MyBillingImpl implements PurchasesUpdatedListener {
        private BillingClient billingClient;

        public void initialize() {
            // The client accepts pending purchases and delivers purchase results to
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
            // Setup and disconnect results are not handled; the connection is started only here.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            general.log("inappbilling", "onPurchasesUpdated: billingResult="+billingResult.toString()+", list.size()="+(purchases==null?"null":purchases.size()));
            // "Already owned" stores skuToBuy, the SKU the user just tried to buy, as the purchase
            // and queues an "already supporter" toast.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                toastText = getString(R.string.already_supporter);
                general.log("inappbilling", "onPurchasesUpdated: "+ skuToBuy +" already owned");
                general.dataHolder(mContext).setPurchase(skuToBuy);
                refreshScreen("inappbilling");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                general.log("inappbilling", "onPurchasesUpdated: cancelled");
                refreshScreen("inappbilling");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size()>0 ) {
                general.log("inappbilling", "onPurchasesUpdated: "+ skuToBuy +" handlePurchase...");
                handlePurchase(purchases.get(0));
            } else {
                // Any other result shows an error label on the check button and a toast; 2 seconds
                // later the normal label is set back.
                buttonPayCheckSetText = getString(R.string.already_a_supporter_error);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonPayCheckSetText = getString(R.string.already_a_supporter);
                        refreshScreen("inappbilling");
                    }
                }, 2000);
                toastText = getString(R.string.already_a_supporter_error_toast);
                refreshScreen("inappbilling");
            }
        }

        void handlePurchase(Purchase purchase) {
            acknowledgePurchase(purchase);
        }

        /**
         * Consumes the purchase and, on success, stores its first SKU as the purchase; on failure
         * only an error toast is queued.
         */
        void consumePurchase(Purchase purchase) {
            skuToBuy = purchase.getSkus().get(0);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        general.dataHolder(mContext).setPurchase(skuToBuy);
                        refreshScreen("inappbilling");
                    } else {
                        toastText = getString(R.string.already_a_supporter_error);
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }

        void acknowledgePurchase(Purchase purchase) {
            skuToBuy = purchase.getSkus().get(0);
            // Only completed purchases that are not yet acknowledged are acknowledged, and the
            // purchase is stored only once that succeeds; pending or already-acknowledged
            // purchases store nothing here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            general.log("inappbilling", "onAcknowledgePurchaseResponse: "+billingResult.toString());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                general.dataHolder(mContext).setPurchase(skuToBuy);
                                refreshScreen("inappbilling");
                            } else {
                                toastText = getString(R.string.already_a_supporter_error);
                            }
                        }
                    };
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        }



        public void query() {
            try {
                // Asks for in-app purchases; every completed one is stored in turn, so with
                // several, the last in the list is what remains stored.
                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        general.log("inappbilling", "queryPurchasesAsync: "+result.toString());
                        boolean purchasedFound = false;
                        if (list != null && list.size()>0) {
                            for (int i=0;i<list.size();i++) {
                                if (list.get(i).getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                                general.log("inappbilling", "item "+i+": "+list.get(i).getSkus().get(0));
                                general.dataHolder(mContext).setPurchase(list.get(i).getSkus().get(0));
                                refreshScreen("inappbilling");
                                purchasedFound = true;
                            }
                        }
                        // With no completed purchase the check button shows an error and a toast
                        // is queued; both are applied on the next redraw tick.
                        if (!purchasedFound) {
                            general.log("inappbilling", "item is null or empty ");
                            buttonPayCheckSetText = getString(R.string.already_a_supporter_error);
                            refreshScreen("inappbilling");
                            toastText = getString(R.string.already_a_supporter_error_toast);
                        }
                        // In both cases the check button gets its normal label back 2 seconds
                        // later.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                buttonPayCheckSetText = getString(R.string.already_a_supporter);
                                refreshScreen("inappbilling");
                            }
                        }, 2000);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void buy(final String skuID) {
            // Ignores a missing or empty SKU.
            if (skuID == null) return;
            if (skuID.isEmpty()) return;

            List<String> skuList = new ArrayList<>();
            skuList.add(skuID);

            try {
                SkuDetailsParams.Builder skuPrams = SkuDetailsParams.newBuilder();
                skuPrams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                // Looks up details for the single SKU and starts the purchase screen with the
                // first result; the outcome arrives later in onPurchasesUpdated, and an empty
                // result is only logged.
                billingClient.querySkuDetailsAsync(skuPrams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            general.log("inappbilling", "onSkuDetailsResponse: skuDetailsList.size()="+skuDetailsList.size()+", 0.SKU= "+skuDetailsList.get(0).getSku());
                            billingClient.launchBillingFlow(MainActivity.this, flowParams);
                        } else {
                            general.log("inappbilling", "onSkuDetailsResponse: skuDetailsList is empty");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEditorActionListener(View v) {

    }



}
