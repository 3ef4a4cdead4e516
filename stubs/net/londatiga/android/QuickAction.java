// Replacement for NewQuickAction3D (net.londatiga.android), which no registry serves: a popup of action items
// (icons with their titles, in a row that scrolls) shown at a view.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
	private static final int HORIZONTAL = 0;
	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	/** @param sticky not used here: each item says whether it is sticky */
	public QuickAction(Context context, int orientation, boolean sticky) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		View content = track;
		if (orientation == HORIZONTAL) {
			// the items scroll when they are wider than the screen
			content = new HorizontalScrollView(context);
			((HorizontalScrollView) content).addView(track);
		}
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Here the listener runs on every dismissal, including one caused by clicking an
				// item; the library calls it only when the popup closes without an action.
				if (dismissListener != null) dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final ActionItem item) {
		final int pos = track.getChildCount();
		TextView view = new TextView(context);
		view.setText(item.title);
		view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) itemClickListener.onItemClick(QuickAction.this, pos, item.actionId);
				if (!item.sticky) dismiss();
			}
		});
		track.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * This stub drops the popup straight below the anchor with showAsDropDown, while the library
	 * measures the free space and shows the popup above or below the anchor with a pointing arrow
	 * and an animation.
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
