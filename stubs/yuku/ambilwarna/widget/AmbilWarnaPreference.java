// Replacement for AmbilWarna (yuku.ambilwarna), which no registry serves: a colour preference whose dialog picks an
// opaque colour with red, green and blue seek bars over a swatch of the colour.
package yuku.ambilwarna.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int value;
	private View swatch;
	private final SeekBar[] channels = new SeekBar[3];

	public AmbilWarnaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		forceSetValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	public void forceSetValue(int value) {
		this.value = value;
		persistInt(value);
		notifyChanged();
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(getContext());
		swatch.setBackgroundColor(value);
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * getContext().getResources().getDisplayMetrics().density));
		int[] rgb = { Color.red(value), Color.green(value), Color.blue(value) };
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new SeekBar(getContext());
			channels[i].setMax(255);
			channels[i].setProgress(rgb[i]);
			channels[i].setOnSeekBarChangeListener(this);
			layout.addView(channels[i]);
		}
		return layout;
	}

	private int pickedColor() {
		// Color.rgb gives alpha 255, so pressing OK always stores an opaque colour and drops any
		// alpha the old value had; the library picks hue, saturation and brightness instead, and
		// can keep alpha when that support is turned on.
		return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		swatch.setBackgroundColor(pickedColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int color = pickedColor();
		if (positiveResult && callChangeListener(color)) forceSetValue(color);
	}
}
