/*
 * Backs a spinner with a list of WatchType entries, and each row shows the entry's device picture
 * next to its toString text.
 */
package hu.fendanex.notificationdecoder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
    Context context;
    ArrayList<WatchType> ws;
    LayoutInflater inflater;

    public CustomAdapter(Context applicationContext, ArrayList<WatchType> ws) {
        this.context = applicationContext;
        this.ws = ws;
        inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount() {
        return ws.size();
    }

    @Override
    public Object getItem(int i) {
        return ws.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, without a parent, and the recycled view passed in
        // is never used.
        View watchTypeView = inflater.inflate(R.layout.spinner_item_image, null);
        ImageView icon = watchTypeView.findViewById(R.id.imageView);
        TextView name = watchTypeView.findViewById(R.id.textView);
        icon.setImageResource(ws.get(i).devicePictureListResource);
        name.setText(ws.get(i).toString());
        return watchTypeView;
    }
}
