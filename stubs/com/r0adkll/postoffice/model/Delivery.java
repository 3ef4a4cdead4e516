// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: a dialog (an AlertDialog in a
// support DialogFragment) with title, icon, message, buttons and the content of its style.
package com.r0adkll.postoffice.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.MovementMethod;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.r0adkll.postoffice.styles.Style;

public class Delivery {
	private final Context context;
	private CharSequence title, message;
	private int icon;
	private Design design = Design.MATERIAL_LIGHT;
	private boolean cancelable = true, canceledOnTouchOutside = true;
	private Style style;
	private MovementMethod movementMethod;
	private final SparseArray<CharSequence> buttonTexts = new SparseArray<>();
	private final SparseArray<DialogInterface.OnClickListener> buttonListeners = new SparseArray<>();
	private final SparseIntArray buttonColors = new SparseIntArray();
	private MailFragment fragment;

	Delivery(Context context) {
		this.context = context;
	}

	public Style getStyle() {
		return style;
	}

	public void show(FragmentManager manager) {
		show(manager, null);
	}

	public void show(FragmentManager manager, String tag) {
		fragment = new MailFragment();
		fragment.delivery = this;
		fragment.setCancelable(cancelable);
		fragment.show(manager, tag);
	}

	public void dismiss() {
		if (fragment != null) fragment.dismiss();
	}

	Dialog createDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context, design.theme).setTitle(title).setMessage(message).setIcon(icon).create();
		if (style != null) {
			TypedValue accent = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
			style.applyDesign(design, accent.data);
			dialog.setView(style.getContentView());
		}
		for (int i = 0; i < buttonTexts.size(); i++) {
			dialog.setButton(buttonTexts.keyAt(i), buttonTexts.valueAt(i), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (buttonListeners.get(which) != null) buttonListeners.get(which).onClick(d, which);
					if (style != null) style.onButtonClicked(which, d);
				}
			});
		}
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				for (int i = 0; i < buttonColors.size(); i++)
					dialog.getButton(buttonColors.keyAt(i)).setTextColor(context.getResources().getColor(buttonColors.valueAt(i)));
				if (movementMethod != null) ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(movementMethod);
				if (style != null) style.onDialogShow(dialog);
			}
		});
		return dialog;
	}

	public static class MailFragment extends DialogFragment {
		Delivery delivery;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// restored by the fragment manager without its mail: it goes away
			if (delivery == null) {
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return delivery.createDialog();
		}
	}

	public static class Builder {
		private final Delivery delivery;

		public Builder(Context context) {
			delivery = new Delivery(context);
		}

		public Builder setTitle(CharSequence title) {
			delivery.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			delivery.message = message;
			return this;
		}

		public Builder setIcon(int icon) {
			delivery.icon = icon;
			return this;
		}

		public Builder setDesign(Design design) {
			delivery.design = design;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			delivery.cancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			delivery.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public Builder setButtonTextColor(int which, int colorRes) {
			delivery.buttonColors.put(which, colorRes);
			return this;
		}

		public Builder setButton(int which, String text, DialogInterface.OnClickListener listener) {
			delivery.buttonTexts.put(which, text);
			delivery.buttonListeners.put(which, listener);
			return this;
		}

		/** AlertDialog orders its buttons itself. */
		public Builder setShouldProperlySortButtons(boolean sort) {
			return this;
		}

		public Builder setStyle(Style style) {
			delivery.style = style;
			return this;
		}

		public Builder setMovementMethod(MovementMethod movementMethod) {
			delivery.movementMethod = movementMethod;
			return this;
		}

		public Delivery build() {
			return delivery;
		}
	}
}
