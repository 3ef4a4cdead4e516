// Replacement for PostOffice (com.r0adkll.postoffice), which no registry serves: a dialog content showing progress
// (a progress bar and its text: a percentage, or progress/max with a suffix).
package com.r0adkll.postoffice.styles;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.r0adkll.postoffice.model.Design;

public class ProgressStyle implements Style {
	private final LinearLayout contentView;
	private final ProgressBar progressBar;
	private final TextView progressText;
	private String suffix;
	private boolean closeOnFinish, percentageMode;
	private Dialog dialog;

	ProgressStyle(Context context) {
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressText = new TextView(context);
		contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(progressBar);
		contentView.addView(progressText);
	}

	@Override
	public View getContentView() {
		return contentView;
	}

	@Override
	public void applyDesign(Design design, int color) {
	}

	@Override
	public void onButtonClicked(int which, DialogInterface dialog) {
	}

	@Override
	public void onDialogShow(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
		showProgress();
	}

	public void setMax(int max) {
		progressBar.setMax(max);
		showProgress();
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		showProgress();
		if (closeOnFinish && dialog != null && !progressBar.isIndeterminate() && progressBar.getMax() > 0 && progress >= progressBar.getMax())
			dialog.dismiss();
	}

	private void showProgress() {
		int max = progressBar.getMax(), progress = progressBar.getProgress();
		if (progressBar.isIndeterminate()) progressText.setText(null);
		else if (percentageMode) progressText.setText((max > 0 ? progress * 100 / max : 0) + "%");
		else progressText.setText(progress + "/" + max + (suffix != null ? " " + suffix : ""));
	}

	public static class Builder {
		private final ProgressStyle style;

		public Builder(Context context) {
			style = new ProgressStyle(context);
		}

		public Builder setSuffix(String suffix) {
			style.suffix = suffix;
			return this;
		}

		public Builder setCloseOnFinish(boolean closeOnFinish) {
			style.closeOnFinish = closeOnFinish;
			return this;
		}

		public Builder setPercentageMode(boolean percentageMode) {
			style.percentageMode = percentageMode;
			return this;
		}

		public Builder setIndeterminate(boolean indeterminate) {
			style.setIndeterminate(indeterminate);
			return this;
		}

		public ProgressStyle build() {
			style.showProgress();
			return style;
		}
	}
}
