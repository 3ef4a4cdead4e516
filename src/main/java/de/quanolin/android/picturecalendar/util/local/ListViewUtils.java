/*
 * Sets a ListView's layout height to the summed height of all its rows plus dividers, so every row
 * fits without the list scrolling by itself.
 */
package de.quanolin.android.picturecalendar.util.local;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.quanolin.android.picturecalendar.R;

public class ListViewUtils {

	public static void setListViewHeight(Context context, ListView listView) {
		ListAdapter adapter = listView.getAdapter();

		if (null == adapter) {
			return;
		}

		int heightSum = 0;
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		View itemView = null;
		int measuredHeight = 0;
		for (int i = 0; i < adapter.getCount(); ++i) {
			// Passes the previous row view back as convertView, so the adapter may reuse one view
			// for measuring.
			itemView = adapter.getView(i, itemView, listView);
			if (i == 0) {
				itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			try {
				itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
				measuredHeight = itemView.getMeasuredHeight();
				// Each row adds its measured height plus half the avatar top/bottom padding.
				heightSum += measuredHeight
						+ context.getResources().getDimensionPixelSize(R.dimen.listItemAvatarPaddingTopBottom) / 2;
			} catch (NullPointerException e) {
				Log.w("ActivityUtils", "Error measuring ListView item with index " + i);
				// A failed measurement adds the double-tile dimension for that row instead.
				heightSum += context.getResources().getDimension(R.dimen.listItemAvatarDoubleTileHeight);
			}
		}
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		// n rows have n - 1 dividers; e.g. three rows of 100 px with half-padding 8 and divider 2
		// give 324 + 4 = 328.
		layoutParams.height = heightSum + ((adapter.getCount() - 1) * listView.getDividerHeight());
		listView.setLayoutParams(layoutParams);
		listView.requestLayout();	
		
	}

	// fits the list's height to its new items and shows the first one
	public static void scrollListToTop(Context context, ListView listView) {
		setListViewHeight(context, listView);
		listView.setSelection(0);
	}

}
