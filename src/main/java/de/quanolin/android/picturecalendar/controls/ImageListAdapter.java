/*
 * Adapts an array of drawable resource ids for spinner-style widgets, showing one image per item.
 * getView and getDropDownView share createView and differ only in the layout they inflate. Each
 * item is its resource id, and each item id is its position.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.quanolin.android.picturecalendar.R;

public class ImageListAdapter extends BaseAdapter {
    private final Context context;
    private final int itemLayoutId;
    private final int dropDownLayoutId;
    private final LayoutInflater inflater;
    private int selectedPosition = 0;
    private final int[] imageIds;

    public ImageListAdapter(Context context, int itemLayoutId, int dropDownLayoutId, int[] imageIds, int selectedPosition) {
        this.imageIds = imageIds;
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.itemLayoutId = itemLayoutId;
        this.dropDownLayoutId = dropDownLayoutId;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Boxes the resource id as an Integer; createView unboxes it again.
        return imageIds[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, itemLayoutId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, dropDownLayoutId);
    }

    private View createView(int position, View convertView, ViewGroup parent, int layoutId) {
        View view;

        // A recycled view is reused as it is. Both layouts must contain an ImageView with id
        // ivLayoutListItem, because the lookup below expects it.
        if (convertView == null) {
            view = inflater.inflate(layoutId, parent, false);
        } else {
            view = convertView;
        }

        ImageView imgView = (ImageView) view.findViewById(R.id.ivLayoutListItem);
        imgView.setImageResource((Integer) getItem(position));

        return view;
    }
}
