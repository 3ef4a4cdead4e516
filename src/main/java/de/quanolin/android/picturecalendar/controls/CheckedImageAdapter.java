/*
 * Adapts text entries, each shown next to an image from a parallel array of drawable ids, and
 * checks the row at a preselected position; ImageListPreference uses it for its picture list.
 */
package de.quanolin.android.picturecalendar.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import de.quanolin.android.picturecalendar.R;

public class CheckedImageAdapter extends ArrayAdapter<CharSequence> {

    private final Context context;
    /**
     * Set once in the constructor; the adapter never moves the check mark itself.
     */
    private int selectedPosition = 0;
    /**
     * Indexed with the same position as the entries, so it needs at least as many ids as there are
     * entries.
     */
    private int[] imageIds = null;

    public CheckedImageAdapter(Context context, int viewResourceId, CharSequence[] entries, int[] pictureResourceIds, int selectedPosition) {
        super(context, viewResourceId, entries);
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.imageIds = pictureResourceIds;
    }

    /**
     * Uses the ViewHolder pattern to reuse row views
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        View rowView;

        // A row is inflated only when no recycled view is offered. Its holder is stored as the
        // tag, so reused rows skip the findViewById lookups.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.image_list_item, parent, false);

            holder = new ViewHolder();
            holder.imageView = (ImageView) rowView.findViewById(R.id.ivLayoutListItem);
            holder.checkedText = (CheckedTextView) rowView.findViewById(R.id.ctLayoutListItem);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        holder.imageView.setImageResource(imageIds[position]);
        holder.checkedText.setText(getItem(position));

        // Set on every bind, because a recycled row otherwise keeps the checked state of the row
        // it showed before.
        holder.checkedText.setChecked(position == selectedPosition);

        return rowView;
    }

    /** Holds the views of one row **/
    private static class ViewHolder {
        ImageView imageView;
        CheckedTextView checkedText;
    }
}
