// Replacement for SliderPreference (net.jayschwa.android.preference), which no registry serves: a float from 0 to 1,
// set with a seek bar in a dialog.
package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Unlike the library class, which can take an array of summaries and show the one that matches the
 * current value, this stub keeps the single summary of DialogPreference.
 */
public class SliderPreference extends DialogPreference {
	private static final int SEEKBAR_MAX = 10000;
	private float value;
	private SeekBar seekBar;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
	}

	public void setValue(float value) {
		value = Math.max(0, Math.min(1, value));
		if (value != this.value) {
			this.value = value;
			persistFloat(value);
			notifyChanged();
		}
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(SEEKBAR_MAX);
		seekBar.setProgress((int) (value * SEEKBAR_MAX));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		float newValue = (float) seekBar.getProgress() / SEEKBAR_MAX;
		if (positiveResult && callChangeListener(newValue)) setValue(newValue);
	}
}
