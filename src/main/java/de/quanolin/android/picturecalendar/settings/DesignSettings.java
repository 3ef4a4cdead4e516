package de.quanolin.android.picturecalendar.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.json.JSONException;
import org.json.JSONObject;

import de.quanolin.android.picturecalendar.R;
import de.quanolin.android.picturecalendar.controls.ImageListAdapter;
import de.quanolin.android.picturecalendarlib.entity.Typefaces;

/**
 * Binds the widget design preferences to the design screen. load must run before any other method,
 * since the others use the context it stores.
 */
public class DesignSettings {
	private static final String TAG = "DesignSettings";
	private static final String FRAME_DEFAULT = "{oval: false, roundedCorner: 2, frameWidth: 0}";
	// the binding designs 1 to 4 of "pref_binding_design", as the widget draws them
	private static final int[] BINDING_DESIGN_IMAGES = {R.drawable.spiralbindung480, R.drawable.spiralbindung480dark,
			R.drawable.spiralbindung480grey, R.drawable.widget_background_plain};

	public final ObservableInt bindingDesign = new ObservableInt();
	public final ObservableInt backgroundArgb = new ObservableInt();
	public final ObservableInt captionColor = new ObservableInt();
	public final ObservableInt monthYearColor = new ObservableInt();
	public final ObservableField<Typeface> typeface = new ObservableField<Typeface>();
	// the options are shown over the preview until it is tapped
	public final ObservableBoolean overlayFading = new ObservableBoolean(true);
	public final ObservableBoolean oval = new ObservableBoolean();
	public final ObservableInt roundedCornerRadius = new ObservableInt();
	public final ObservableBoolean roundedCornerTopLeft = new ObservableBoolean();
	public final ObservableBoolean roundedCornerTopRight = new ObservableBoolean();
	public final ObservableBoolean roundedCornerBottomLeft = new ObservableBoolean();
	public final ObservableBoolean roundedCornerBottomRight = new ObservableBoolean();
	public final ObservableInt frameWidth = new ObservableInt();

	private Context context;

	public void load(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as the text "1" to "4" and held 0-based as a spinner position. The default "4"
		// gives 3, the last entry of BINDING_DESIGN_IMAGES. Stored text that is not a number
		// throws NumberFormatException.
		bindingDesign.set(Integer.parseInt(prefs.getString("pref_binding_design", "4")) - 1);
		backgroundArgb.set(prefs.getInt("prefsBackgroundColor", Color.BLACK));
		captionColor.set(prefs.getInt("prefsCaptionColorLight", context.getResources().getColor(R.color.DAY_LIGHT)));
		monthYearColor.set(prefs.getInt("prefsMonthYearColorLight", context.getResources().getColor(R.color.DAY_LIGHT)));
		typeface.set(loadTypeface(prefs.getString("pref_selected_font", null)));
		try {
			// The three keys of FRAME_DEFAULT are required. If one is missing, the JSONException
			// skips the fields after it, and those keep their previous values.
			JSONObject frame = new JSONObject(prefs.getString("prefCalendarPictureDesign", FRAME_DEFAULT));
			oval.set(frame.getBoolean("oval"));
			roundedCornerRadius.set(frame.getInt("roundedCorner"));
			frameWidth.set(frame.getInt("frameWidth"));
			// the widget rounds all four corners
			roundedCornerTopLeft.set(frame.optBoolean("roundedCornerTopLeft", true));
			roundedCornerTopRight.set(frame.optBoolean("roundedCornerTopRight", true));
			roundedCornerBottomLeft.set(frame.optBoolean("roundedCornerBottomLeft", true));
			roundedCornerBottomRight.set(frame.optBoolean("roundedCornerBottomRight", true));
		} catch (JSONException e) {
			// A bad frame is logged, not thrown, so the screen still opens.
			Log.w(TAG, "Picture frame design could not be read: " + e.getMessage());
		}
	}

	// null for the system font, as the widget does
	private Typeface loadTypeface(String fontPath) {
		if (fontPath == null) {
			return null;
		}
		// Paths under "fonts" are app assets; any other text is taken as a file path.
		if (fontPath.startsWith("fonts")) {
			return Typefaces.get(context, fontPath);
		}
		try {
			return Typeface.createFromFile(fontPath);
		} catch (RuntimeException e) {
			Log.w(TAG, "Font could not be made: " + e.getMessage());
			return null;
		}
	}

	private void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// Starts from the stored JSON, so keys this class does not know stay in the saved
			// text.
			JSONObject frame = new JSONObject(prefs.getString("prefCalendarPictureDesign", FRAME_DEFAULT));
			frame.put("oval", oval.get());
			frame.put("roundedCorner", roundedCornerRadius.get());
			frame.put("frameWidth", frameWidth.get());
			frame.put("roundedCornerTopLeft", roundedCornerTopLeft.get());
			frame.put("roundedCornerTopRight", roundedCornerTopRight.get());
			frame.put("roundedCornerBottomLeft", roundedCornerBottomLeft.get());
			frame.put("roundedCornerBottomRight", roundedCornerBottomRight.get());
			// Only the binding design and the frame are written; colors and font are only read
			// here. The design goes back to 1-based text, e.g. position 0 is saved as "1". apply
			// writes in the background.
			prefs.edit()
					.putString("pref_binding_design", String.valueOf(bindingDesign.get() + 1))
					.putString("prefCalendarPictureDesign", frame.toString())
					.apply();
		} catch (JSONException e) {
			Log.w(TAG, "Picture frame design could not be saved: " + e.getMessage());
		}
	}

	public ImageListAdapter createBindingImageDesignAdapter() {
		return new ImageListAdapter(context, R.layout.design_binding_item, R.layout.design_binding_item,
				BINDING_DESIGN_IMAGES, bindingDesign.get());
	}

	public AdapterView.OnItemSelectedListener createBindingSpinnerListener() {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is the 0-based design index, matching
				// BINDING_DESIGN_IMAGES.
				bindingDesign.set(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	public CompoundButton.OnCheckedChangeListener createRoundedUnroundedSwitch() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch's tag picks the corner. A tag matching none of the four names changes
				// nothing.
				Object corner = buttonView.getTag();
				if ("swRoundedCornerTopLeft".equals(corner)) {
					roundedCornerTopLeft.set(isChecked);
				} else if ("swRoundedCornerTopRight".equals(corner)) {
					roundedCornerTopRight.set(isChecked);
				} else if ("swRoundedCornerBottomLeft".equals(corner)) {
					roundedCornerBottomLeft.set(isChecked);
				} else if ("swRoundedCornerBottomRight".equals(corner)) {
					roundedCornerBottomRight.set(isChecked);
				}
			}
		};
	}

	public CompoundButton.OnCheckedChangeListener createOvalListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				oval.set(isChecked);
			}
		};
	}

	public SeekBar.OnSeekBarChangeListener createRoundedCornerRadiusListener() {
		return createSeekBarListener(roundedCornerRadius);
	}

	public SeekBar.OnSeekBarChangeListener createFrameWidthListener() {
		return createSeekBarListener(frameWidth);
	}

	private SeekBar.OnSeekBarChangeListener createSeekBarListener(final ObservableInt value) {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Takes every change, including ones set by code, so the value also follows the
				// bar's initial progress.
				value.set(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}

	public View.OnClickListener createOnClickOverlay() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips between showing and hiding the options.
				overlayFading.set(!overlayFading.get());
			}
		};
	}

	public View.OnClickListener createDoneListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		};
	}
}
