package de.quanolin.android.picturecalendar.util.local;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.quanolin.android.picturecalendar.R;

public class ListViewUtils {

	public static void setListViewHeight(Context context, ListView lvw) {
		ListAdapter la = lvw.getAdapter();

		if (null == la) {
			return;
		}

		int heightSum = 0;
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(lvw.getWidth(), View.MeasureSpec.EXACTLY);
		View lvv = null;
		int measuredHeight = 0;
		for (int i = 0; i < la.getCount(); ++i) {
			lvv = la.getView(i, lvv, lvw);
			if (i == 0) {
				lvv.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			try {
				lvv.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
				measuredHeight = lvv.getMeasuredHeight();
				heightSum += measuredHeight
						+ context.getResources().getDimensionPixelSize(R.dimen.listItemAvatarPaddingTopBottom) / 2;
			} catch (NullPointerException e) {
				Log.w("ActivityUtils", "Error measuring ListView item with index " + i);
				heightSum += context.getResources().getDimension(R.dimen.listItemAvatarDoubleTileHeight);
			}
		}
		ViewGroup.LayoutParams vglp = lvw.getLayoutParams();
		vglp.height = heightSum + ((la.getCount() - 1) * lvw.getDividerHeight());
		lvw.setLayoutParams(vglp);
		lvw.requestLayout();	
		
	}

	// fits the list's height to its new items and shows the first one
	public static void scrollListToTop(Context context, ListView lvw) {
		setListViewHeight(context, lvw);
		lvw.setSelection(0);
	}

}
