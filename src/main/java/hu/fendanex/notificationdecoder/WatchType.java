/*
 * Describes each supported watch model as a set of resource ids, companion app identifiers and a
 * row count, chosen by an integer type in the main constructor's switch. The other constructors
 * read the stored type from the data holder or attach a context, which getName and toString need
 * to resolve the localized device name. The static helpers work over Constants.watchTypes: get
 * maps a type to a fresh instance with a fallback, and the tutorial3SelectDevice pair toggles the
 * stored selection when a device image is tapped and then recolours every listed image to mark it.
 */
package hu.fendanex.notificationdecoder;

import android.content.Context;
import android.graphics.Color;

import hu.fendanex.notificationdecoder.utils.general;

public class WatchType {
    /**
     * Set only by the context constructors; while null, getName() and toString() return the
     * placeholder.
     */
    public Context ctx = null;
    /**
     * Compared against the stored watch type and by isHuawei and isColor; only 0 to 12 fill the
     * fields below.
     */
    public int type;
    /**
     * Only entries with this set take part in the tutorial selection; type 0 is the one case that
     * leaves it false, so tapping an image can never select it.
     */
    public boolean listEnabled;
    public int appHeaderResource;
    public int appTextResource;
    public String appPackage;
    public String appActivity;
    public int appPictureResource;
    public int devicePictureResource;
    public int devicePictureListResource;
    /**
     * Passed straight to getString by getName(Context), so it must name a string resource.
     */
    public int deviceNameResource;
    public int tutorialImageId;
    /**
     * Holds a string resource id, not text.
     */
    public int appName;
    /**
     * Set per type to 0, 2, 3 or 10.
     */
    public int screenRows;

    /**
     * Fills every field from a fixed table keyed by type. A type outside 0 to 12 matches no case
     * and leaves Java defaults (false, 0, null); get() avoids this by falling back to type 0.
     */
    public WatchType(int type) {
        this.type = type;
        switch (this.type) {
            // The default entry: the only unlisted case, and it shares tutorialImageId imageOther
            // with type 6.
            case 0:
                listEnabled = false;
                appHeaderResource = R.string.tutorial4NoneHeader;
                appTextResource = R.string.tutorial4NoneText;
                appPackage = "";
                appActivity = "";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_other;
                devicePictureListResource = R.drawable.device_other_list;
                deviceNameResource = R.string.deviceNone;
                tutorialImageId = R.id.imageOther;
                appName = R.string.homeCompanionOther;
                screenRows = 0;
                break;
            // Cases 1 to 4 and 9 to 12 share header, text, package, activity and companion name,
            // and differ only in pictures, device name, image id and rows.
            case 1:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_huawei_color;
                devicePictureListResource = R.drawable.device_huawei_color_list;
                deviceNameResource = R.string.deviceHuaweiColor;
                tutorialImageId = R.id.imageHuaweiColor;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
            case 2:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_huawei_black;
                devicePictureListResource = R.drawable.device_huawei_black_list;
                deviceNameResource = R.string.deviceHuaweiBlack;
                tutorialImageId = R.id.imageHuaweiBlack;
                appName = R.string.homeCompanionHuawei;
                screenRows = 2;
                break;
            case 3:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_honor_color;
                devicePictureListResource = R.drawable.device_honor_color_list;
                deviceNameResource = R.string.deviceHonorColor;
                tutorialImageId = R.id.imageHonorColor;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
            case 4:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_honor_black;
                devicePictureListResource = R.drawable.device_honor_black_list;
                deviceNameResource = R.string.deviceHonorBlack;
                tutorialImageId = R.id.imageHonorBlack;
                appName = R.string.homeCompanionHuawei;
                screenRows = 2;
                break;
            case 5:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4XiaomiHeader;
                appTextResource = R.string.tutorial4XiaomiText;
                appPackage = "com.xiaomi.hm.health";
                appActivity = "";
                appPictureResource = R.drawable.companion_xiaomi;
                devicePictureResource = R.drawable.device_xiaomi;
                devicePictureListResource = R.drawable.device_xiaomi_list;
                deviceNameResource = R.string.deviceXiaomi;
                tutorialImageId = R.id.imageXiaomi;
                appName = R.string.homeCompanionXiaomi;
                screenRows = 10;
                break;
            // Listed counterpart of type 0: same pictures, image id and companion name, but its
            // own header, text and device name, and 10 rows instead of 0.
            case 6:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4OtherHeader;
                appTextResource = R.string.tutorial4OtherText;
                appPackage = "";
                appActivity = "";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_other;
                devicePictureListResource = R.drawable.device_other_list;
                deviceNameResource = R.string.deviceOther;
                tutorialImageId = R.id.imageOther;
                appName = R.string.homeCompanionOther;
                screenRows = 10;
                break;
            // Types 7 and 8 differ only in pictures, device name, image id and rows (2 versus 3).
            case 7:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4GarminHeader;
                appTextResource = R.string.tutorial4GarminText;
                appPackage = "com.garmin.android.apps.connectmobile";
                appActivity = "";
                appPictureResource = R.drawable.companion_garmin;
                devicePictureResource = R.drawable.device_vivomove;
                devicePictureListResource = R.drawable.device_vivomove_list;
                deviceNameResource = R.string.deviceVivomove;
                tutorialImageId = R.id.imageVivomove;
                appName = R.string.homeCompanionGarmin;
                screenRows = 2;
                break;
            case 8:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4GarminHeader;
                appTextResource = R.string.tutorial4GarminText;
                appPackage = "com.garmin.android.apps.connectmobile";
                appActivity = "";
                appPictureResource = R.drawable.companion_garmin;
                devicePictureResource = R.drawable.device_vivosmart;
                devicePictureListResource = R.drawable.device_vivosmart_list;
                deviceNameResource = R.string.deviceVivosmart;
                tutorialImageId = R.id.imageVivosmart;
                appName = R.string.homeCompanionGarmin;
                screenRows = 3;
                break;
            case 9:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_huawei_new_gen;
                devicePictureListResource = R.drawable.device_huawei_new_gen_list;
                deviceNameResource = R.string.deviceHuaweiNewGen;
                tutorialImageId = R.id.imageHuaweiNewGen;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
            case 10:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_honor_new_gen;
                devicePictureListResource = R.drawable.device_honor_new_gen_list;
                deviceNameResource = R.string.deviceHonorNewGen;
                tutorialImageId = R.id.imageHonorNewGen;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
            case 11:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_huawei_smartwatches;
                devicePictureListResource = R.drawable.device_huawei_smartwatches_list;
                deviceNameResource = R.string.deviceHuaweiSmartwatches;
                tutorialImageId = R.id.imageHuaweiSmartwatches;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
            case 12:
                listEnabled = true;
                appHeaderResource = R.string.tutorial4HuaweiHeader;
                appTextResource = R.string.tutorial4HuaweiText;
                appPackage = "com.huawei.health";
                appActivity = "com.huawei.ui.homewear21.home.WearHomeActivity";
                appPictureResource = R.drawable.companion_huawei;
                devicePictureResource = R.drawable.device_honor_smartwatches;
                devicePictureListResource = R.drawable.device_honor_smartwatches_list;
                deviceNameResource = R.string.deviceHonorSmartwatches;
                tutorialImageId = R.id.imageHonorSmartwatches;
                appName = R.string.homeCompanionHuawei;
                screenRows = 10;
                break;
        }
    }

    /**
     * Reads the stored selection; ctx is assigned afterwards because the delegating this(...) call
     * must come first.
     */
    public WatchType(Context ctx) {
        this(general.dataHolder(ctx).watchType());
        this.ctx = ctx;
    }

    public WatchType(Context ctx, int watchType) {
        this(watchType);
        this.ctx = ctx;
    }

    // Huawei and Honor color / black bands
    public boolean isHuawei() {
        // True for types 1 to 4 only; types 9 to 12 carry the same companion fields but return
        // false here.
        return type == 1 ||
                type == 2 ||
                type == 3 ||
                type == 4;
    }

    // Huawei color, Honor color and Xiaomi
    public boolean isColor() {
        // True for types 1, 3 and 5.
        return type == 1 ||
                type == 3 ||
                type == 5;
    }

    /**
     * Both this and isTitleCuttable return true for every type, so callers get no per-model
     * difference from them.
     */
    public boolean isBodyTrimmable() {
        return true;
    }

    public boolean isTitleCuttable() {
        return true;
    }

    /**
     * Falls back to the placeholder when no context was attached, as with an instance built
     * through WatchType(int).
     */
    public String getName() {
        if (this.ctx != null) {
            return getName(ctx);
        }
        return "---";
    }

    public String getName(Context ctx) {
        return ctx.getString(deviceNameResource);
    }

    /**
     * Converting a WatchType to a string yields the device name, so it depends on ctx being set in
     * the same way.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Checks that type appears in Constants.watchTypes, then returns a new instance bound to ctx
     * rather than the listed one, so the result can resolve its name. An unknown type, for example
     * 99, yields type 0.
     */
    public static WatchType get(Context ctx, int type) {
        for (WatchType t : Constants.watchTypes) {
            if (t.type == type) {
                return new WatchType(ctx, type);
            }
        }
        return new WatchType(ctx, 0);
    }

    /**
     * Toggles the stored selection for the tapped image id: tapping the image of the stored type
     * resets it to 0, any other listed image stores that type. For imageOther only type 6 matches,
     * since type 0 is unlisted: with 6 stored the tap stores 0, otherwise 6. The views are
     * recoloured afterwards.
     */
    public static void tutorial3SelectDevice(int id, Context ctx) {
        for (WatchType t : Constants.watchTypes) {
            if (t.listEnabled && t.tutorialImageId == id) {
                if (general.dataHolder(ctx).watchType() == t.type) {
                    general.dataHolder(ctx).setWatchType(0);
                } else {
                    general.dataHolder(ctx).setWatchType(t.type);
                }
            }
        }
        tutorial3SelectDevice(ctx);
    }

    public static void tutorial3SelectDevice(Context ctx) {
        // Outside MainActivity there are no tutorial views to look up, so nothing is recoloured.
        if (!(ctx instanceof MainActivity)) {
            return;
        }
        general.log("WatchType", "start coloring watch image: " + general.dataHolder(ctx).watchType());
        // The stored type is read again for each listed entry, so the comparison sees the value
        // the toggle above has just written.
        for (WatchType t : Constants.watchTypes) {
            if (t.listEnabled) {
                // Exactly one listed image gets the accent colour; all the others get a transparent
                // background, so the old selection is cleared too.
                if (t.type == general.dataHolder(ctx).watchType()) {
                    ((MainActivity) ctx).findViewById(t.tutorialImageId).setBackgroundColor(ctx.getResources().getColor(R.color.colorAccent));
                } else {
                    ((MainActivity) ctx).findViewById(t.tutorialImageId).setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
