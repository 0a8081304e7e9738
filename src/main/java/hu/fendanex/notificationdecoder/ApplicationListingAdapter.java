/*
 * Feeds a ListView with one row per index of three parallel lists, holding the settings object,
 * the display name and the icon, so the lists must stay the same length; the row count is taken
 * from the names list. A global entry (empty package) draws the service switch and the chat-app
 * and important-app default switches, writes them into DataHolder and asks MainActivity to redraw
 * its second tab. Any other entry draws the emoji switches and the app-name switch, writes them
 * through AppConfig and redraws the list. Rows are recycled through a tag-stored ViewHolder, so
 * each bind sets every control's visibility and listener again.
 */
package hu.fendanex.notificationdecoder;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import hu.fendanex.notificationdecoder.utils.general;

import java.util.ArrayList;

public class ApplicationListingAdapter extends BaseAdapter {
    ArrayList<AppConfig> app_config;
    ArrayList<String> app_name;
    ArrayList<Drawable> app_image;
    private Activity activity;
    /**
     * Static and replaced by each new adapter, so all instances share the inflater of the activity
     * constructed last.
     */
    private static LayoutInflater inflater = null;

    public ApplicationListingAdapter(Activity activity, ArrayList<AppConfig> appConfig, ArrayList<String> appName, ArrayList<Drawable> appImage) {
        this.activity = activity;
        this.app_config = appConfig;
        this.app_name = appName;
        this.app_image = appImage;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return app_name.size();
    }

    /**
     * The position itself is returned as the item, not the AppConfig at that position.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches the row's child views once per inflated row, so a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public LinearLayout iv;
        public TextView text1;
        public TextView text21;
        public TextView text22;
        public ImageView iv_appicon;
        public SwitchCompat switch1A;
        public SwitchCompat switch1P;
        public SwitchCompat switch2;
        public SwitchCompat switch3;
        public SwitchCompat switch4;
        public Button button2;
        TableRow tableRow2;
        TableRow tableRow3;
        TableRow tableRow4;
        TableRow tableRow5;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        general.log("ApplicationListingAdapter gV", "position: " + position + ", pkg:" + app_config.get(position).pkg + ", convertView: " + view);

        // A null view means there is no row to recycle, so one is inflated and its holder attached
        // as the tag; otherwise the holder is taken back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.application_list_row, parent, false);
            holder = new ViewHolder();

            holder.iv = view.findViewById(R.id.iv);
            holder.text1 = view.findViewById(R.id.text1);
            holder.text21 = view.findViewById(R.id.text21);
            holder.text22 = view.findViewById(R.id.text22);

            holder.iv_appicon = view.findViewById(R.id.iv_appicon);
            holder.switch1A = view.findViewById(R.id.switch1A);
            holder.switch1P = view.findViewById(R.id.switch1P);
            holder.switch2 = view.findViewById(R.id.switch2);
            holder.switch3 = view.findViewById(R.id.switch3);
            holder.switch4 = view.findViewById(R.id.switch4);
            holder.button2 = view.findViewById(R.id.button2);
            holder.tableRow2 = view.findViewById(R.id.tableRow2);
            holder.tableRow3 = view.findViewById(R.id.tableRow3);
            holder.tableRow4 = view.findViewById(R.id.tableRow4);
            holder.tableRow5 = view.findViewById(R.id.tableRow5);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Context ctx = view.getContext();

        holder.text1.setText(app_name.get(position));

        if (app_config.get(position).isGlobal()) {
            holder.text1.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.text1.setTextColor(ctx.getResources().getColor(R.color.application_list_appname_color));
        }

        holder.iv_appicon.setImageDrawable(app_image.get(position));

        if (app_config.get(position).isGlobal()) {
            holder.iv.setBackgroundColor(ctx.getColor(R.color.applist_global_bg));
            holder.iv_appicon.setVisibility(View.GONE);

            // The default-category rows show only while the service is on, and the explanation
            // text and the service switch show only while it is off, so once the service is turned
            // on here the switch disappears from this row.
            holder.tableRow3.setVisibility(general.dataHolder(ctx).serviceEnabled() ? TableRow.VISIBLE : TableRow.GONE);
            holder.tableRow4.setVisibility(general.dataHolder(ctx).serviceEnabled() ? TableRow.VISIBLE : TableRow.GONE);
            holder.tableRow5.setVisibility(TableRow.VISIBLE);

            holder.text21.setVisibility(general.dataHolder(ctx).serviceEnabled() ? View.GONE : View.VISIBLE);
            holder.text22.setVisibility(View.GONE);
            holder.button2.setVisibility(View.VISIBLE);
            holder.switch1A.setVisibility(View.GONE);
            holder.switch1P.setVisibility(View.GONE);
            holder.switch2.setVisibility(general.dataHolder(ctx).serviceEnabled() ? View.GONE : View.VISIBLE);
            holder.tableRow2.setVisibility(View.VISIBLE);
            holder.switch2.setChecked(general.dataHolder(ctx).serviceEnabled());
            holder.switch2.setEnabled(true);
            holder.switch2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch on while general.isServiceCanWork fails shows a
                    // permission alert and flips the switch back off, so DataHolder then receives
                    // false.
                    if (!general.isServiceCanWork(ctx)) {
                        if (((SwitchCompat) v).isChecked()) {
                            if (ctx instanceof MainActivity) {
                                ((MainActivity) ctx).alert("Missing permissions", "Please go back to the Settings screen, and set the permission correctly", "OK");
                            }
                            ((SwitchCompat) v).setChecked(false);
                        }
                    }

                    general.dataHolder(ctx).serviceEnable(((SwitchCompat) v).isChecked());

                    // The whole tab is redrawn because this row's own layout depends on the
                    // service state.
                    if (ctx instanceof MainActivity) {
                        ((MainActivity) ctx).drawTab2("ApplicationListingAdapter");
                    }
                }
            });

            holder.switch3.setChecked(general.dataHolder(ctx).isChatAppsDefaultSelected());
            holder.switch3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A changed default category changes the effective emoji state of every app
                    // that follows defaults, hence the tab redraw.
                    general.dataHolder(ctx).setChatAppsDefaultSelected(((SwitchCompat) v).isChecked());
                    if (ctx instanceof MainActivity) {
                        ((MainActivity) ctx).drawTab2("ApplicationListingAdapter");
                    }
                }
            });
            holder.switch4.setChecked(general.dataHolder(ctx).isImportantAppsDefaultSelected());
            holder.switch4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    general.dataHolder(ctx).setImportantAppsDefaultSelected(((SwitchCompat) v).isChecked());
                    if (ctx instanceof MainActivity) {
                        ((MainActivity) ctx).drawTab2("ApplicationListingAdapter");
                    }
                }
            });

        } else {
            holder.iv.setBackgroundColor(ctx.getColor(R.color.applist_app_bg));
            holder.iv_appicon.setVisibility(View.VISIBLE);

            holder.tableRow3.setVisibility(TableRow.GONE);
            holder.tableRow4.setVisibility(TableRow.GONE);
            holder.tableRow5.setVisibility(TableRow.GONE);

            // The effective value: the resolved default when the stored value is 9, otherwise
            // whether it is 1.
            final boolean enabled = app_config.get(position).emojiEnabled();
            // The stored app-name value, read without the global show-app-names option that
            // appnameEnabled would also check.
            final boolean enabledAppname = (app_config.get(position).appnameEnabledReal() == 1);

            final boolean enableAppname = general.dataHolder(ctx).showAppNamesOptionEnabled();

            holder.text21.setVisibility(View.GONE);
            holder.text22.setVisibility(View.VISIBLE);
            holder.button2.setVisibility(View.GONE);
            // Exactly one of the two emoji switches shows: switch1P while the app follows
            // defaults, switch1A once it has its own value; both get the same checked state.
            holder.switch1A.setVisibility(app_config.get(position).emojiEnabledUsingDefault() ? View.GONE : View.VISIBLE);
            holder.switch1P.setVisibility(app_config.get(position).emojiEnabledUsingDefault() ? View.VISIBLE : View.GONE);

            holder.switch2.setVisibility(View.VISIBLE);
            // The app-name row appears only when emoji is effectively on and the global option is
            // on, and its switch is disabled while the option is off.
            holder.tableRow2.setVisibility((enabled && enableAppname) ? TableRow.VISIBLE : TableRow.GONE);

            holder.switch2.setEnabled(enableAppname);

            holder.switch1A.setChecked(enabled);
            holder.switch1P.setChecked(enabled);

            // Listeners are set again on every bind so they capture this row's current position
            // rather than the one the recycled view last showed.
            holder.switch1A.setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click stores an explicit 0 or 1, which leaves default mode; the redraw
                    // then swaps switch1P for switch1A and updates the app-name row.
                    app_config.get(position).setEmojiEnabled(((SwitchCompat) v).isChecked());

                    notifyDataSetChanged();
                }
            });
            holder.switch1P.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app_config.get(position).setEmojiEnabled(((SwitchCompat) v).isChecked());

                            notifyDataSetChanged();
                        }
                    });

            holder.switch2.setChecked(enabledAppname);
            holder.switch2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved at once; there is no redraw, since nothing else in this row is drawn
                    // from the app-name value.
                    app_config.get(position).setAppnameEnabled(((SwitchCompat) v).isChecked());
                }
            });
        }

        return view;
    }

    /**
     * Styles the spinner's first child, cast to TextView: primary color when position equals
     * actualposition, otherwise the app-name color. With unsetColor set the text color is left
     * alone, but the background and the padding of 15, 15, 5, 15 pixels are still applied.
     */
    public void setColor(Context ctx, Spinner spinner, int position, int actualposition, boolean unsetColor) {
        if (!unsetColor) {
            if (position == actualposition) {
                ((TextView) spinner.getChildAt(0)).setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
            } else {
                ((TextView) spinner.getChildAt(0)).setTextColor(ctx.getResources().getColor(R.color.application_list_appname_color));
            }
        }
        ((TextView) spinner.getChildAt(0)).setBackgroundColor(ctx.getResources().getColor(R.color.application_listtext_bgcolor));
        ((TextView) spinner.getChildAt(0)).setPadding(15, 15, 5, 15);
    }
}
